package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.plugins.origin
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.intercept
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.net.InetAddress
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BeliDetail
import snr.keikopos.db.entities.JualDetail
import snr.keikopos.db.semua
import snr.keikopos.db.teks
import snr.keikopos.models.GenericResponse

internal val logger = LoggerFactory.getLogger("snr.keikopos.server.Routes")

/**
 * Used with a strict greater-than, so a tenant with exactly 20000 active rows is still served in
 * full.
 */
internal const val BATAS_BARIS_RUTE_ARSIP = 20000L

/**
 * For example, ("Jual", 25000) points the caller to /api/Jual/Ids, /api/Jual/Period and POST
 * /api/Jual/HeadsByIds; the entity name is placed into each path as given.
 */
internal fun pesanArsipTerlaluBesar(entity: String, jumlah: Long): String =
    "Tenant ini punya $jumlah baris $entity, sedangkan GET /api/$entity memuat SEMUANYA ke memori server " +
        "dan bisa menghabiskan heap (HTTP 500). Pakai jalur ringan: GET /api/$entity/Ids (hanya daftar id), " +
        "GET /api/$entity/Period?From=yyyy-MM-dd&To=yyyy-MM-dd (satu rentang), atau POST /api/$entity/HeadsByIds (hanya nota tertentu)."

/** Kirim OTP lewat gateway WhatsApp di latar belakang; kegagalan hanya dicetak. */
private fun deliverWhatsAppOtp(phone: String, otp: String, appName: String = "KeikoPOS") {
    // Each call starts its own scope with a SupervisorJob that no request owns, so the handler
    // answers before the gateway call finishes, and a failure here never reaches the caller's
    // response.
    CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
        // A new client is built for every OTP and closed in the finally block below, so no client
        // outlives a single send, whether it succeeds or fails.
        val httpClient = HttpClient {
            install(ContentNegotiation) {
                // Extra fields in the gateway's JSON reply are ignored instead of failing
                // deserialization.
                json(Json { ignoreUnknownKeys = true })
            }
        }
        try {
            // The gateway base URL is read from settings on every send, so a changed setting
            // applies to the next OTP.
            val resp = httpClient.post("${setting("keikopos.otpUrl")}/api/whatsapp/otp") {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                // The map is sent as a JSON object with three string fields: phone, otp and
                // appName.
                setBody(mapOf("phone" to phone, "otp" to otp, "appName" to appName))
            }
            // Any HTTP status counts as delivered here, including non-2xx replies; the result goes
            // only to stdout, not to the logger.
            println("send-otp: WhatsApp OK utk $phone: HTTP ${resp.status.value}")
        } catch (e: Exception) {
            // Network and serialization errors end up here. The OTP was already created, so the
            // caller still sees success.
            println("send-otp: WhatsApp gagal utk $phone: ${e.message}")
        } finally {
            // Runs on both paths, so the client is released even when the post throws.
            httpClient.close()
        }
    }
}

/**
 * Zero or a negative age returns 0, so every non-negative timestamp is at or after the cutoff. For
 * example, 7 days gives now minus 604,800,000 ms.
 */
internal fun cutoffFor(maxAgeDays: Long): Long =
    if (maxAgeDays <= 0) 0L else System.currentTimeMillis() - maxAgeDays * 24L * 60 * 60 * 1000L

/** IP klien yang asli walau server di belakang Cloudflare/reverse proxy di mesin ini; header penerusan dari pemanggil lain diabaikan. */
internal fun ApplicationCall.ipPemanggil(): String {
    // Forwarding headers are read only when the direct peer is a loopback address; any other peer
    // is answered with its own origin host.
    if (!InetAddress.getByName(request.local.remoteAddress).isLoopbackAddress) return request.origin.remoteHost
    // The Cloudflare header takes priority over X-Forwarded-For when both are present.
    val cf = request.headers["CF-Connecting-IP"]?.trim()
    if (!cf.isNullOrBlank()) return cf
    val xff = request.headers["X-Forwarded-For"]?.split(',')?.firstOrNull()?.trim()
    if (!xff.isNullOrBlank()) return xff
    // Loopback peer without usable forwarding headers falls back to the origin host.
    return request.origin.remoteHost
}

/**
 * Separate logger name from the Routes logger above, so its output can be routed and leveled on
 * its own.
 */
internal val isyaratLog = LoggerFactory.getLogger("Isyarat")

/**
 * Counts keys as received, before duplicates collapse, so 101 copies of one noTrx are still
 * rejected.
 */
private const val MAKS_NOTA_DETAIL_BATCH = 100

// ── Helper: build daftar tenant support dari data aktual registry ──────────────
suspend fun daftarTenantSupport(registryService: RegistryService, thisRoute: Route): List<SupportTenant> {
    // Every tenant in the registry is read before any filtering.
    val allTenants = registryService.getAllTenants()
    // Tenants with a null or blank email are dropped, so the list can be shorter than the
    // registry. Each kept tenant costs one token lookup and one tenant-DB read, one after another.
    return allTenants.mapNotNull { tenant ->
        val email = tenant.email?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        // Ambil token lisensi terbaru
        val token = registryService.refreshLicenseToken(email)?.licenseToken ?: ""
        // Ambil nama toko dari database tenant; gagal → string kosong
        val namaToko = thisRoute.runCatching {
            // A missing DB, a missing company row or any thrown exception all give an empty store
            // name, so one broken tenant does not fail the whole list.
            val db = registryService.getTenantDb(email)
            db?.perusahaanDao()?.getPerusahaan()?.teks("naPer") ?: ""
        }.getOrDefault("")
        // Null registry fields become empty strings.
        SupportTenant(
            email = email,
            uid = tenant.uid ?: "",
            nama = tenant.nama ?: "",
            namaToko = namaToko,
            type = tenant.type ?: "",
            expired = tenant.expired ?: "",
            licenseToken = token
        )
    }
}

// ── Helper: validasi Authorization header ─────────────────────────────────────
fun ApplicationCall.requireValidAuth(email: String): Boolean {
    // A missing header rejects the call before any token check.
    val header = request.headers["Authorization"] ?: return false
    // Only an exact, case-sensitive "Bearer " prefix is stripped. For example, "Bearer abc "
    // becomes "abc", while a header without the prefix is checked as-is after trimming.
    val token = header.removePrefix("Bearer ").trim()
    // The email is passed through unchanged; the token check alone decides the result.
    return verifyAuthToken(token, email)
}

// ── Admin routes ───────────────────────────────────────────────────────────────
internal fun Route.adminRoutes(registryService: RegistryService) {
    // The interceptor covers every route in this block, including /login.
    intercept(ApplicationCallPipeline.Call, adminInterceptor())
    // Registered after the interceptor in the same group, so the admin hook also covers these
    // action-log routes.
    aksiLogAdminRoutes(this)   // ← hook aksi-log

    // GET /login
    get("/login", loginHandler())

    // GET /tenants — daftar tenant
    get("/tenants", tenantsHandler(registryService))

    // GET /support-admins — daftar support admin
    get("/support-admins", supportAdminsHandler())

    // POST /support-admin — buat support admin baru
    post("/support-admin", supportAdminCreateHandler())

    // POST /update-subscription
    post("/update-subscription", updateSubscriptionHandler(registryService))

    // POST /delete-tenant
    post("/delete-tenant", deleteTenantHandler(registryService))

    // POST /ocr-config — simpan konfigurasi OCR
    post("/ocr-config", ocrConfigSaveHandler(registryService))

    // GET /ocr-config — ambil konfigurasi OCR
    get("/ocr-config", ocrConfigHandler(registryService))

    // GET  /devices — daftar device
    get("/devices", devicesHandler(registryService))

    // POST /device-delete — hapus device
    post("/device-delete", deviceDeleteHandler(registryService))

    // POST /device-reset — reset device
    post("/device-reset", deviceResetHandler(registryService))
}

// ── Renewal routes ─────────────────────────────────────────────────────────────
internal fun Route.renewalRoutes(registryService: RegistryService, renewalService: RenewalService) {
    // Ktor ranks constant segments above parameters, so /list and /stats are not caught by /{id}.
    intercept(ApplicationCallPipeline.Call, renewalInterceptor())

    // POST /request — tenant ajukan permohonan perpanjang
    post("/request", renewalRequestHandler(registryService, renewalService))

    // GET /status/{email} — cek status permohonan tenant
    get("/status/{email}", renewalStatusHandler(renewalService))

    // GET /list — daftar permohonan
    get("/list", renewalListHandler(renewalService))

    // GET /{id} — detail permohonan
    get("/{id}", renewalDetailHandler(renewalService))

    // POST /{id}/approve — setujui permohonan
    post("/{id}/approve", renewalApproveHandler(renewalService, registryService))

    // POST /{id}/reject — tolak permohonan
    post("/{id}/reject", renewalRejectHandler(renewalService))

    // GET /stats — statistik permohonan
    get("/stats", renewalStatsHandler(renewalService))
}

/**
 * The rate limiter is shared by send, verify and register; the two GET endpoints below take only
 * the registry service.
 */
internal fun Route.otpRoutes(rateLimiter: RateLimiter, otpService: OtpService, registryService: RegistryService) {
    // Interceptors installed on a route run for that route and every child route, so this hook
    // wraps every endpoint in this group, not only the ones declared after it.
    intercept(ApplicationCallPipeline.Call, callInterceptor())
    // Send, verify and register share one limiter, so they share whatever budget it keeps per key.
    post("/send-otp", sendOtpHandler(rateLimiter, otpService))
    get("/Sync", syncOtpHandler(registryService))
    get("/Email/{email}", emailOtpHandler(registryService))
    // Verify needs both the OTP store and the registry, because a correct code leads to a registry
    // change.
    post("/verify-otp", verifyOtpHandler(rateLimiter, otpService, registryService))
    post("/register-with-otp", registerWithOtpHandler(rateLimiter, otpService, registryService))
}

/**
 * Only login and the two password-reset endpoints take the rate limiter. The subscription,
 * license, support and seed endpoints below reach the registry without it.
 */
internal fun Route.accountRoutes(rateLimiter: RateLimiter, registryService: RegistryService, otpService: OtpService) {
    // Login goes through the limiter before the registry is consulted.
    post("/login-master", loginMasterHandler(rateLimiter, registryService))
    // Same limiter as login and reset, under its own "reset-password-request" key.
    post("/reset-password-request", resetPasswordRequestHandler(registryService, rateLimiter, otpService))
    post("/reset-password", resetPasswordHandler(rateLimiter, otpService, registryService))
    // Same handler as /update-subscription in adminRoutes. This group installs no interceptor of
    // its own, so only the parent's hooks apply here.
    post("/update-subscription", updateSubscriptionHandler(registryService))
    post("/refresh-license", refreshLicenseHandler(registryService))
    // The handler gets this route scope as well as the service. Moving this registration into
    // another group changes the scope it receives.
    post("/support-login", supportLoginHandler(registryService, this))
    // Like support-login, it receives this route scope, and daftarTenantSupport takes a Route of
    // the same kind.
    post("/support-refresh", supportRefreshHandler(registryService, this))
    // Seeds the registry through the service directly. This group applies no rate limit to it.
    post("/registry-seed", registrySeedHandler(registryService))
}

/**
 * otpRoutes also declares GET /Sync relative to its own parent. The two groups need different
 * mount prefixes, or both handlers end up on the same path.
 */
internal fun Route.registrySyncRoute(registryService: RegistryService) {
    get("/Sync", registrySyncHandler(registryService))
}

/**
 * Kept apart from registrySyncRoute so Batch can be mounted under a prefix different from Sync.
 */
internal fun Route.registryBatchRoute(registryService: RegistryService) {
    post("/Batch", registryBatchHandler(registryService))
}

/**
 * Its own function for the same reason as Batch: the mount point is chosen by the caller.
 */
internal fun Route.registryUploadRoute(registryService: RegistryService) {
    post("/Upload", registryUploadHandler(registryService))
}

// Each table route group exposes only a batch upload endpoint with its own handler.
private fun Route.tableBatchRoute1(registryService: RegistryService) {
    post("/Batch", expedisiBatchHandler(registryService))
}

private fun Route.tableBatchRoute2(registryService: RegistryService) {
    post("/Batch", orderRestoranBatchHandler(registryService))
}

private fun Route.tableBatchRoute3(registryService: RegistryService) {
    post("/Batch", orderItemNoteBatchHandler(registryService))
}

private fun Route.tableBatchRoute4(registryService: RegistryService) {
    post("/Batch", restoCartBatchHandler(registryService))
}

private fun Route.tableBatchRoute5(registryService: RegistryService) {
    post("/Batch", reservasiBatchHandler(registryService))
}

private fun Route.tableBatchRoute6(registryService: RegistryService) {
    post("/Batch", labelQueueBatchHandler(registryService))
}

private fun Route.tableBatchRoute7(registryService: RegistryService) {
    post("/Batch", karyawanBatchHandler(registryService))
}

private fun Route.tableBatchRoute8(registryService: RegistryService) {
    post("/Batch", gajiHeadBatchHandler(registryService))
}

private fun Route.tableBatchRoute9(registryService: RegistryService) {
    post("/Batch", gajiDetailBatchHandler(registryService))
}

private fun Route.tableBatchRoute10(registryService: RegistryService) {
    post("/Batch", gajiBayarBatchHandler(registryService))
}

private fun Route.tableBatchRoute11(registryService: RegistryService) {
    post("/Batch", kasBonKaryawanBatchHandler(registryService))
}

private fun Route.tableBatchRoute12(registryService: RegistryService) {
    post("/Batch", uangMukaSupplierBatchHandler(registryService))
}

private fun Route.tableBatchRoute13(registryService: RegistryService) {
    post("/Batch", bilyetGiroBatchHandler(registryService))
}

private fun Route.tableBatchRoute14(registryService: RegistryService) {
    post("/Batch", hutangExpedisiBatchHandler(registryService))
}

private fun Route.tableBatchRoute15(registryService: RegistryService) {
    post("/Batch", deviceCustomerBatchHandler(registryService))
}

private fun Route.tableBatchRoute16(registryService: RegistryService) {
    post("/Batch", barangFarmasiBatchHandler(registryService))
}

private fun Route.tableBatchRoute17(registryService: RegistryService) {
    post("/Batch", resepHeadBatchHandler(registryService))
}

private fun Route.tableBatchRoute18(registryService: RegistryService) {
    post("/Batch", resepDetailBatchHandler(registryService))
}

private fun Route.tableBatchRoute19(registryService: RegistryService) {
    post("/Batch", batchStockBatchHandler(registryService))
}

private fun Route.tableBatchRoute20(registryService: RegistryService) {
    post("/Batch", sipnapRecordBatchHandler(registryService))
}

private fun Route.tableBatchRoute21(registryService: RegistryService) {
    post("/Batch", serviceTicketBatchHandler(registryService))
}

private fun Route.tableBatchRoute22(registryService: RegistryService) {
    post("/Batch", ticketItemBatchHandler(registryService))
}

private fun Route.tableBatchRoute23(registryService: RegistryService) {
    post("/Batch", diagnostikChecklistBatchHandler(registryService))
}

private fun Route.tableBatchRoute24(registryService: RegistryService) {
    post("/Batch", mekanikBatchHandler(registryService))
}

private fun Route.tableBatchRoute25(registryService: RegistryService) {
    post("/Batch", warrantyBatchHandler(registryService))
}

private fun Route.tableBatchRoute26(registryService: RegistryService) {
    post("/Batch", jualOrderHeadBatchHandler(registryService))
}

private fun Route.tableBatchRoute27(registryService: RegistryService) {
    post("/Batch", jualOrderDetailBatchHandler(registryService))
}

private fun Route.tableBatchRoute28(registryService: RegistryService) {
    post("/Batch", customerTypeBatchHandler(registryService))
}

private fun Route.tableBatchRoute29(registryService: RegistryService) {
    post("/Batch", barangHargaCustomerBatchHandler(registryService))
}

private fun Route.tableBatchRoute30(registryService: RegistryService) {
    post("/Batch", supplierBatchHandler(registryService))
}

/**
 * A get or post with no path binds to this group's own path, so the list-all handler and the
 * create handler answer at the prefix itself.
 */
private fun Route.catalogRoutes(registryService: RegistryService) {
    get(catalogListAllHandler(registryService))
    get("/VList", catalogListHandler(registryService))
    get("/VByKode/{kode}", catalogByKodeHandler(registryService))
    // This is a POST, unlike the other catalog reads, so the page request travels in the body.
    post("/KatalogHalaman", catalogPageHandler(registryService))
    get("/Paged", catalogPagedHandler(registryService))
    get("/Filtered", catalogFilteredHandler(registryService))
    get("/Count", catalogCountHandler(registryService))
    get("/TotalCount", catalogTotalCountHandler(registryService))
    get("/Kode/{kode}", catalogKodeHandler(registryService))
    // Create shares the group's root path with the list-all GET above. Only the method tells them
    // apart.
    post(catalogCreateHandler(registryService))
    // The constant /Batch segment outranks the {id} parameter, so it is never taken as an id.
    post("/Batch", catalogBatchHandler(registryService))
    // The {id} parameter only competes with other DELETE routes; GET /Kode/{kode} and GET
    // /VByKode/{kode} are separate because their literal first segments differ.
    delete("/{id}", catalogDeleteHandler(registryService))
}

/**
 * The POST without a path creates at the group root, and /Batch takes many records in one request.
 */
private fun Route.barangRoutes(registryService: RegistryService) {
    get("/Barang/{kode}", barangKodeHandler(registryService))
    get("/Barcode/{barcode}", barangBarcodeHandler(registryService))
    // Root-path create for this group, apart from the bulk /Batch below.
    post(barangCreateHandler(registryService))
    post("/Batch", barangBatchHandler(registryService))
}

/**
 * This group has no root create and no barcode lookup, only the per-kode read and a bulk post.
 */
private fun Route.barangBatchRoutes(registryService: RegistryService) {
    get("/Barang/{kode}", barangBatchKodeHandler(registryService))
    // Its own batch handler, separate from the barang and catalog batch handlers.
    post("/Batch", barangBatchCreateHandler(registryService))
}

/**
 * ByKode and ByBarcode carry no path parameter, unlike the barang group, so their lookup values
 * must come from elsewhere in the request.
 */
private fun Route.byKodeRoutes(registryService: RegistryService) {
    get("/ByKode", byKodeHandler(registryService))
    get("/ByBarcode", byBarcodeHandler(registryService))
    // Shares the /Batch path name with the other groups, but only under whatever prefix this group
    // is mounted on.
    post("/Batch", byKodeBatchHandler(registryService))
}

/**
 * Everything below, including /status and every /api route, passes through the interceptor
 * installed first.
 */
fun Route.installRoutes(registryService: RegistryService, sisaAwalStore: SisaAwalStore) {
    // Interceptor yang jalan untuk setiap call di bawah route ini.
    intercept(ApplicationCallPipeline.Call) { interceptCall(registryService) }

    get("/status") { statusGet(registryService) }

    // The constant segments under /api outrank the {entity} parameter route, so the specific
    // groups are not swallowed by the generic one, whatever their order here.
    route("/api") {
        // Client-log and action-log routes are added straight into /api, next to the specific
        // groups.
        clientLogRoutes(this, registryService)
        aksiLogTenantRoutes(this, registryService)
        // ===== INCREMENTAL PULL =====
        // GET /api/Changes?since=<EPOCH_MS>&limit=<N>
        //   Response: list<HasilSinkron> dengan semua entity yg berubah sejak
        //   timestamp `since`. Caller loop sampai response size < limit untuk
        //   dapat semua delta.
        //
        // Endpoint /Changes ini aggregator — sekali panggil dapat delta SEMUA
        // entity (transaksi + master).
        get("/Changes") { changesGet(registryService) }

        // ===== Q-ANALYTICS — cross-outlet push journey + oversell forensic =====
        // GET /api/JejakPush?clientIdPrefix=&entityId=&jenis=&since=&limit=
        //   Cross-outlet push journey — log per push attempt (sukses & gagal).
        // GET /api/Oversell?since=&branch=&userId=
        //   Forensic trail stok minus — kandidat oversell.
        get("/JejakPush") { jejakPushGet(registryService) }
        get("/Oversell") { oversellGet(registryService) }
        // Audit routes attach to /api itself, like the log hooks above.
        auditRoutes(this, registryService)

        // ===== WS — broadcast event ke client =====
        webSocket("/events") { eventsSocket() }

        // ============ Sync push (generic) ============
        // 1 endpoint generic per entity.
        route("/{entity}") { entityRoutes(registryService, this) }


        // ===== SalonExpedisi (Expedisi tracking) =====
        route("/Expedisi") { expedisiRoutes(registryService, this) }

        // ===== Saldo akun cache (admin Atur Modal Awal) =====
        // GET agregat sum per akunId. POST upsert/set entry admin.
        route("/SaldoAkun") { saldoAkunRoutes(registryService, this) }

        // ===== F&B RESTORAN — Order meja =====
        route("/OrderRestoran") { orderRestoranRoutes(registryService, this) }
        // Order item notes have their own group and batch handler, apart from the order header.
        route("/OrderItemNote") { orderItemNoteRoutes(registryService, this) }
        // ===== F&B — Cart per (meja, kasir) konkuren.
        route("/RestoCart") { restoCartRoutes(registryService, this) }
        // ===== F&B — Reservasi/booking meja. =====
        route("/Reservasi") { reservasiRoutes(registryService, this) }

        // ========== PENGATURAN UMUM TOKO ==========
        // Single-row config: nama/alamat toko + pengaturan cetak.
        route("/SettingToko") { settingTokoRoutes(registryService, this) }

        // ===== Laporan custom (drag-drop blok) — config per user/key =====
        // Hanya metadata layout disimpan (bukan data laporan).
        // GET ?createdBy=&key= + upsert POST.
        route("/CustomReport") { customReportRoutes(registryService, this) }

        // ===== SalonLabelQueue (antrian cetak label) =====
        route("/LabelQueue") { labelQueueRoutes(registryService, this) }

        // ===== MASTER KARYAWAN =====
        route("/Karyawan") { karyawanRoutes(registryService, this) }

        // ===== GAJI (header + detail + pembayaran) =====
        route("/GajiHead") { gajiHeadRoutes(registryService, this) }
        // Gaji detail and payment each get their own prefix and batch handler, apart from the
        // header.
        route("/GajiDetail") { gajiDetailRoutes(registryService, this) }
        route("/GajiBayar") { gajiBayarRoutes(registryService, this) }

        // ===== KAS BON KARYAWAN (kasbon & potong kasbon) =====
        route("/KasBonKaryawan") { kasBonKaryawanRoutes(registryService, this) }

        // ===== STOCK SNAPSHOT (kartu stok harian) =====
        // GET per branch + filter kodeBarang untuk inspect kartu stok.
        route("/StockSnapshot") { stockSnapshotRoutes(registryService, this) }

        // ===== UANG MUKA SUPPLIER (DP pembelian) =====
        route("/UangMukaSupplier") { uangMukaSupplierRoutes(registryService, this) }

        // ===== BILYET GIRO (GIRO MASUK/KELUAR) =====
        // Menerima dari pelanggan (Piutang) ATAU bayar supplier (Hutang).
        route("/BilyetGiro") { bilyetGiroRoutes(registryService, this) }

        // ===== HUTANG EKSPEDISI =====
        // Per-expedisi running balance dari fee ongkir per faktur + top-up + bayar.
        route("/HutangExpedisi") { hutangExpedisiRoutes(registryService, this) }
        // Cloud-side OCR resolver (stateless proxy).
        route("/OcrResolver") { ocrResolverRoutes(registryService, this) }

        get("/Users") { usersGet(registryService) }

        get("/Perusahaan") { perusahaanGet(registryService) }

        // Hidden DB download endpoint — admin akses via shell (curl).
        // Header X-Confirm: yes wajib supaya GET accidental tetap safe — tanpa header → 403.
        //
        // Pull per-company DB file:
        //   curl -H "X-Confirm: yes" "/api/Database/Download?companyCode=<code>" -o backup.sqlite
        // companyCode wajib diisi → server stream file DB milik company tersebut saja.
        get("/Database/Download") { databaseDownloadGet(registryService) }

        // Push per-company DB file. companyCode wajib (query ?companyCode=<code>),
        // body = file SQLite raw. Server overwrite CUMA DB milik company tersebut.
        //   curl -X POST -H "X-Confirm: yes" --data-binary @backup.sqlite \
        //     "/api/Database/Upload?companyCode=<code>"
        post("/Database/Upload") { databaseUploadPost(registryService) }

        get("/HakAkses") { hakAksesGet(registryService) }

        // POST /HakAkses — save permission snapshot per (branch, username).
        // Body = HakAkses entity. Upsert: 1 row per (branch, username).
        post("/HakAkses") { hakAksesPost(registryService) }

        // POST /Perusahaan — register/update perusahaan di cloud.
        // Body = Perusahaan entity (code natural key).
        post("/Perusahaan") { perusahaanPost(registryService) }

        // Sync custom — terima SyncPayload raw JSON, distribute ke registryService.save per entity.
        post("/SyncBatch") { syncBatchPost(registryService) }

        // Customer↔device mapping (admin-defined).
        route("/DeviceCustomer") { deviceCustomerRoutes(registryService, this) }

        // ===== Farmasi domain =====
        route("/BarangFarmasi") { barangFarmasiRoutes(registryService, this) }
        // Resep header and detail are separate groups, each with a single batch endpoint.
        route("/ResepHead") { resepHeadRoutes(registryService, this) }
        route("/ResepDetail") { resepDetailRoutes(registryService, this) }

        // ===== Farmasi — Batch & FIFO FEFO =====
        // BatchStock: nomor batch + qty + expired per kombinasi stock.
        route("/BatchStock") { batchStockRoutes(registryService, this) }

        // Farmasi — SIPNAP
        route("/SipnapRecord") { sipnapRecordRoutes(registryService, this) }

        // ===== Service Logbook =====
        // ServiceTicket      : tiket servis (header).
        // TicketItem         : item tiket servis.
        // DiagnostikChecklist: checklist diagnostik per tiket.
        // Mekanik            : master mekanik.
        route("/ServiceTicket") { serviceTicketRoutes(registryService, this) }
        // Each service-logbook entity has its own prefix, so each batch handler stays separate.
        route("/TicketItem") { ticketItemRoutes(registryService, this) }
        route("/DiagnostikChecklist") { diagnostikChecklistRoutes(registryService, this) }
        route("/Mekanik") { mekanikRoutes(registryService, this) }

        // Warranty: garansi unit.
        route("/Warranty") { warrantyRoutes(registryService, this) }

        // ===== JualOrder =====
        // JualOrderHead: header order per (tanggal, customerId).
        // JualOrderDetail: child 1-N per (tanggal, customerId).
        route("/JualOrderHead") { jualOrderHeadRoutes(registryService, this) }
        // The detail group mirrors the header group: one batch endpoint.
        route("/JualOrderDetail") { jualOrderDetailRoutes(registryService, this) }

        // Barang master.
        route("/Barang") { barangMasterRoutes(registryService, this) }

        // ===== Multi-price Barang =====
        // BarangMultiPrice: N child tier harga per Barang.
        route("/BarangMultiPrice") { barangMultiPriceRoutes(registryService, this) }

        // BarangVarian: N child varian per Barang master.
        route("/BarangVarian") { barangVarianRoutes(registryService, this) }

        // BarangUnit: sub-tier jual per varian.
        route("/BarangUnit") { barangUnitRoutes(registryService, this) }

        // REKONSILIASI / REPAIR STOK — endpoint dedicated untuk /stock-repair screen.
        route("/stock-repair") { stockRepairRoutes(registryService, this) }
        // Master tipe customer.
        route("/CustomerType") { customerTypeRoutes(registryService, this) }

        // Harga khusus per customer (override harga jual untuk customer tertentu).
        route("/BarangHargaCustomer") { barangHargaCustomerRoutes(registryService, this) }

        // Customer master.
        route("/Customer") { customerRoutes(registryService, this) }

        // ===== Supplier master =====
        route("/Supplier") { supplierRoutes(registryService, this) }

        // ===== Jual =====
        // Transaksi penjualan kasir; pakai sisaAwalStore.
        route("/Jual") { jualRoutes(registryService, sisaAwalStore, this) }

        // Void transaksi penjualan.
        route("/JualVoid") { jualVoidRoutes(registryService, sisaAwalStore, this) }

        // MOPUL PREPAID inbound endpoint. Mobile = read + filter + display + share struk.
        route("/MopulPrepaid") { mopulPrepaidRoutes(registryService, this) }
        // MOPUL POSTPAID inbound endpoint. Mobile pure read.
        route("/MopulPostpaid") { mopulPostpaidRoutes(registryService, this) }

        // DiskonOverride: approval flow untuk Diskon > threshold
        // di kasir Android (Manager/Owner approve via HP).
        route("/DiskonOverride") { diskonOverrideRoutes(registryService, this) }

        // Detail penjualan (1 row per item dengan nama_barang + qtyJual).
        get("/JualDetail") { handleJualDetail(registryService) }

        // JualDetail BATCH-BY-KEYS. Body = list DetailKey. Response = detail ter-join —
        // 1 roundtrip gantikan N× GET /JualDetail.
        post("/JualDetail/Batch") { jualDetailBatchPost(registryService) }

        // JualHead PAGED query.
        get("/JualHead/Paged") { jualHeadPagedGet(registryService) }

        // Transaksi pembelian; pakai sisaAwalStore.
        route("/Beli") { beliRoutes(registryService, sisaAwalStore, this) }

        // BeliDetail PAGED query (parity JualDetail).
        // Dipanggil pakai ?lastEdit=<prevMaxUpdateAt>&limit=&offset= tiap sync
        // sehingga hanya delta yang tertarik.
        get("/BeliDetail") { beliDetailGet(registryService) }

        // BeliDetail BATCH-BY-KEYS. Analog JualDetail Batch: Body = list DetailKey.
        // Response = detail ter-join.
        post("/BeliDetail/Batch") { beliDetailBatchPost(registryService) }

        // BeliHead PAGED query.
        get("/BeliHead/Paged") { beliHeadPagedGet(registryService) }
        // Separate from GET /Users above: /Users is a single GET, while /User is a route group.
        route("/User") { userRoutes(registryService, this) }

        // Biaya: master biaya.
        route("/Biaya") { biayaRoutes(registryService, this) }

        // Jenis: keyed shared master.
        route("/jenis") { jenisRoutes(registryService, this) }

        // Lokasi: keyed shared master.
        route("/lokasi") { lokasiRoutes(registryService, this) }

        // EDC master mesin kartu kredit/debit (KASIR).
        route("/EDC") { edcRoutes(registryService, this) }

        // Master biaya operasional.
        route("/BiayaOperasional") { biayaOperasionalRoutes(registryService, this) }

        // Stock varian.
        route("/Stock") { stockRoutes(registryService, this) }
        // StockUse = konsumsi barang untuk servis.
        route("/StockUse") { stockUseRoutes(registryService, this) }

        // ReturJual / ReturBeli: retur penjualan & pembelian.
        route("/ReturJual") { returJualRoutes(registryService, this) }
        // Retur beli is a group of its own, parallel to ReturJual.
        route("/ReturBeli") { returBeliRoutes(registryService, this) }

        // Hutang; sisa awal via sisaAwalStore.
        route("/Hutang") { hutangRoutes(registryService, sisaAwalStore, this) }

        // Piutang: mirror /Hutang (sisa awal via sisaAwalStore yang sama).
        route("/Piutang") { piutangRoutes(registryService, sisaAwalStore, this) }

        // TransferStock & PecahStock: mutasi varian stok.
        route("/TransferStock") { transferStockRoutes(registryService, this) }
        // Pecah stock has its own group, like TransferStock.
        route("/PecahStock") { pecahStockRoutes(registryService, this) }
        // StockOpname = header opname.
        route("/StockOpname") { stockOpnameRoutes(registryService, this) }
        // BarangStok: rekap stok per-barang-per-lokasi.
        route("/BarangStok") { barangStokRoutes(registryService, this) }
        // BoundedDevice endpoint — lookup/group/revoke bounded-device
        // per (scope+branch).
        route("/BoundedDevice") { boundedDeviceRoutes(registryService, this) }

        // Jurnal: jurnal stamp tanggal.
        // GET filter ?from=yyyymmdd / ?to=yyyymmdd; POST body = UpdateJurnal; DELETE {id}.
        route("/Jurnal") { jurnalRoutes(registryService, this) }

        // DELETE /api/Auto/{dateStr} = hapus semua transaksi tanggal tertentu.
        // Master tidak disentuh. dateStr format `yyyy-MM-dd`.
        delete("/Auto/{dateStr}") { autoDelete(registryService) }

        // ========== AKUN KEUANGAN ==========
        // 5 master tables mobile → cloud push-pull.
        route("/Akun") { akunRoutes(registryService, this) }
        // The four account masters after Akun each get their own prefix and handler set.
        route("/AkunCategory") { akunCategoryRoutes(registryService, this) }
        route("/AkunGroup") { akunGroupRoutes(registryService, this) }
        route("/AkunHeader") { akunHeaderRoutes(registryService, this) }
        route("/ConnectedAccount") { connectedAccountRoutes(registryService, this) }

        // Kas keluar.
        route("/KasKeluar") { kasKeluarRoutes(registryService, this) }

        // Kas masuk.
        route("/KasMasuk") { kasMasukRoutes(registryService, this) }
        // The underscores are part of the path segment, so clients must call it exactly as
        // written.
        route("/R_Sales_DailyUser") { salesDailyUserRoutes(registryService, this) }
        // Dashboard stats endpoint. Returns aggregate dashboard counters untuk web dashboard.
        get("/Dashboard") { dashboardGet(registryService) }

        // ============ produksi ============
        // Sync endpoint untuk entity produksi.
        route("/BillOfMaterials") { billOfMaterialsRoutes(registryService, this) }
        // Each production entity below is a group of its own under its own prefix.
        route("/ProductionOrder") { productionOrderRoutes(registryService, this) }
        route("/ProductionMaterialUse") { productionMaterialUseRoutes(registryService, this) }
        route("/ProductionResult") { productionResultRoutes(registryService, this) }
        route("/ProductionPayment") { productionPaymentRoutes(registryService, this) }
        route("/ProductionReturn") { productionReturnRoutes(registryService, this) }
        // Biaya overhead proses produksi.
        route("/ProductionOverheadCost") { productionOverheadCostRoutes(registryService, this) }
        // PRODUCTION PLAN — daftar item rencana produksi.
        route("/ProductionPlan") { productionPlanRoutes(registryService, this) }
        // REKANAN (Partners): GET /Sync + POST /Batch.
        route("/Rekanan") { rekananRoutes(registryService, this) }

    }
}

/**
 * Same shape as the public wrappers, but private and wired only from installRoutes.
 */
private fun rekananRoutes(registryService: RegistryService, route: Route) {
    // Rekanan Sync and Batch sit under /api/Rekanan, so they do not collide with the root-level
    // Sync routes.
    route.get("/Sync") { rekananSyncGet(registryService) }
    route.post("/Batch") { rekananBatchPost(registryService) }
}

/**
 * The body runs only when dibatasi returns false; when it returns true, this handler adds no
 * response of its own.
 */
fun sendOtpHandler(rateLimiter: RateLimiter, otpService: OtpService): RoutingHandler = {
    if (!dibatasi(rateLimiter, "send-otp")) {
        // The body must be a flat JSON object of string values to deserialize as this map.
        val req = call.receive<Map<String, String>>()
        val email = req["email"]
        val phone = req["phone"]
        // A blank email or phone gives 400 before any OTP is created.
        if (email.isNullOrBlank() || phone.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "email dan phone wajib diisi"))
        } else {
            // The OTP is created here, before delivery begins. The reply below is sent without
            // waiting for the gateway, so a failed send still reports success.
            deliverWhatsAppOtp(phone, otpService.buat(email))
            call.respond(GenericResponse(true, "OTP dikirim ke $phone"))
        }
    }
}

fun resetPasswordRequestHandler(registryService: RegistryService, rateLimiter: RateLimiter, otpService: OtpService): RoutingHandler = {
    if (!dibatasi(rateLimiter, "reset-password-request")) {
        // A body without an email still goes on to the lookup, using an empty string.
        val email = call.receive<Map<String, String>>()["email"].orEmpty()
        val tenant = registryService.getTenant(email)
        if (tenant == null) {
            call.respond(HttpStatusCode.NotFound, GenericResponse(false, "Email tidak terdaftar"))
        } else {
            // A tenant without a phone still gets an OTP created, and delivery is attempted with
            // an empty phone.
            deliverWhatsAppOtp(tenant.phone.orEmpty(), otpService.buat(email))
            call.respond(GenericResponse(true, "OTP reset password dikirim"))
        }
    }
}

/**
 * The default lets a key object without noTrx deserialize instead of failing.
 */
@Serializable
data class DetailKey(val noTrx: String = "")

/** Detail hidup dari nota-nota yang diminta; lebih dari MAKS_NOTA_DETAIL_BATCH kunci → 400. */
private suspend inline fun <reified T> RoutingContext.detailBatch(registryService: RegistryService, crossinline noTrx: (T) -> String, crossinline hidup: (T) -> Boolean) {
    /**
     * If no tenant DB resolves, nothing further is done here.
     */
    val db = dbTenant(registryService) ?: return
    val keys = call.receive<List<DetailKey>>()
    /**
     * The cap limits the number of keys only; the number of detail rows read below is not capped.
     */
    if (keys.size > MAKS_NOTA_DETAIL_BATCH) {
        return call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Maksimal $MAKS_NOTA_DETAIL_BATCH nota per batch"))
    }
    /**
     * A Set collapses duplicate keys and makes each membership check cheap during the filter.
     */
    val nota = keys.map { it.noTrx }.toSet()
    /**
     * Every row of T is loaded, then filtered. Results follow storage order, not key order, and an
     * empty key list gives an empty array.
     */
    call.respond(db.semua<T>().filter { noTrx(it) in nota && hidup(it) })
}

/**
 * Only isDeleted == 0 counts as alive; any other value is left out.
 */
suspend fun RoutingContext.jualDetailBatchPost(registryService: RegistryService) =
    detailBatch<JualDetail>(registryService, { it.noTrx }, { it.isDeleted == 0 })

/**
 * Same rule as JualDetail: keys are matched on noTrx and rows with a nonzero isDeleted are
 * dropped.
 */
suspend fun RoutingContext.beliDetailBatchPost(registryService: RegistryService) =
    detailBatch<BeliDetail>(registryService, { it.noTrx }, { it.isDeleted == 0 })

/**
 * The names do not match the groups: Barang uses catalogRoutes, MultiPrice uses barangBatchRoutes,
 * Varian uses barangRoutes and Unit uses byKodeRoutes.
 */
fun barangMasterRoutes(registryService: RegistryService, route: Route) = route.catalogRoutes(registryService)
fun barangMultiPriceRoutes(registryService: RegistryService, route: Route) = route.barangBatchRoutes(registryService)
fun barangVarianRoutes(registryService: RegistryService, route: Route) = route.barangRoutes(registryService)
fun barangUnitRoutes(registryService: RegistryService, route: Route) = route.byKodeRoutes(registryService)

/** Daftar JualHead; arsip di atas BATAS_BARIS_RUTE_ARSIP dijawab 413. Rute Jual lainnya di jualTransaksiRoutes. */
fun jualRoutes(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) {
    // A GET with no path answers at the group root itself, /api/Jual.
    route.get {
        val db = dbTenant(registryService) ?: return@get
        // The head rows are counted before the list is loaded, so an oversized archive is never
        // read into memory by this route.
        val jumlah = db.jualDao().countHeadAktif()
        // Strict comparison: 20000 rows are served, 20001 get 413.
        if (jumlah > BATAS_BARIS_RUTE_ARSIP) {
            // The status is set before respond, so the plain-text message goes out as 413 instead
            // of 200.
            call.response.status(HttpStatusCode.PayloadTooLarge)
            return@get call.respond(pesanArsipTerlaluBesar("Jual", jumlah))
        }
        call.respond(db.jualDao().selectAllHeadList())
    }
    // The remaining Jual routes are added to the same Route after this root GET.
    jualTransaksiRoutes(registryService, sisaAwalStore, route)
}
/**
 * Each wrapper calls the numbered helper of the same position, 1 to 30. Renumbering one side
 * changes which batch handler a prefix gets.
 */
fun expedisiRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute1(registryService)
fun orderRestoranRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute2(registryService)
fun orderItemNoteRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute3(registryService)
fun restoCartRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute4(registryService)
fun reservasiRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute5(registryService)
fun labelQueueRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute6(registryService)
fun karyawanRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute7(registryService)
fun gajiHeadRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute8(registryService)
fun gajiDetailRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute9(registryService)
fun gajiBayarRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute10(registryService)
fun kasBonKaryawanRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute11(registryService)
fun uangMukaSupplierRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute12(registryService)
fun bilyetGiroRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute13(registryService)
fun hutangExpedisiRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute14(registryService)
fun deviceCustomerRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute15(registryService)
fun barangFarmasiRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute16(registryService)
fun resepHeadRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute17(registryService)
fun resepDetailRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute18(registryService)
fun batchStockRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute19(registryService)
fun sipnapRecordRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute20(registryService)
fun serviceTicketRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute21(registryService)
fun ticketItemRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute22(registryService)
fun diagnostikChecklistRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute23(registryService)
fun mekanikRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute24(registryService)
fun warrantyRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute25(registryService)
fun jualOrderHeadRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute26(registryService)
fun jualOrderDetailRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute27(registryService)
fun customerTypeRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute28(registryService)
fun barangHargaCustomerRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute29(registryService)
fun supplierRoutes(registryService: RegistryService, route: Route) = route.tableBatchRoute30(registryService)
