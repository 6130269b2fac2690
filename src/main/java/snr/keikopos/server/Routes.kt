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

private const val BATAS_BARIS_RUTE_ARSIP = 20000L

internal fun pesanArsipTerlaluBesar(entity: String, jumlah: Long): String =
    "Tenant ini punya $jumlah baris $entity, sedangkan GET /api/$entity memuat SEMUANYA ke memori server " +
        "dan bisa menghabiskan heap (HTTP 500). Pakai jalur ringan: GET /api/$entity/Ids (hanya daftar id), " +
        "GET /api/$entity/Period?From=yyyy-MM-dd&To=yyyy-MM-dd (satu rentang), atau POST /api/$entity/HeadsByIds (hanya nota tertentu)."

/** Kirim OTP lewat gateway WhatsApp di latar belakang; kegagalan hanya dicetak. */
private fun deliverWhatsAppOtp(phone: String, otp: String, appName: String = "KeikoPOS") {
    CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
        val httpClient = HttpClient {
            install(ContentNegotiation) {
                json(Json { ignoreUnknownKeys = true })
            }
        }
        try {
            val resp = httpClient.post("${setting("keikopos.otpUrl")}/api/whatsapp/otp") {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                setBody(mapOf("phone" to phone, "otp" to otp, "appName" to appName))
            }
            println("send-otp: WhatsApp OK utk $phone: HTTP ${resp.status.value}")
        } catch (e: Exception) {
            println("send-otp: WhatsApp gagal utk $phone: ${e.message}")
        } finally {
            httpClient.close()
        }
    }
}

internal fun cutoffFor(maxAgeDays: Long): Long =
    if (maxAgeDays <= 0) 0L else System.currentTimeMillis() - maxAgeDays * 24L * 60 * 60 * 1000L

/** IP klien yang asli walau server di belakang Cloudflare/reverse proxy di mesin ini; header penerusan dari pemanggil lain diabaikan. */
internal fun ApplicationCall.ipPemanggil(): String {
    if (!InetAddress.getByName(request.local.remoteAddress).isLoopbackAddress) return request.origin.remoteHost
    val cf = request.headers["CF-Connecting-IP"]?.trim()
    if (!cf.isNullOrBlank()) return cf
    val xff = request.headers["X-Forwarded-For"]?.split(',')?.firstOrNull()?.trim()
    if (!xff.isNullOrBlank()) return xff
    return request.origin.remoteHost
}

internal val isyaratLog = LoggerFactory.getLogger("Isyarat")

private const val MAKS_NOTA_DETAIL_BATCH = 100

// ── Helper: build daftar tenant support dari data aktual registry ──────────────
suspend fun daftarTenantSupport(registryService: RegistryService, thisRoute: Route): List<SupportTenant> {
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
    return verifyAuthToken(token, email)
}

// ── Admin routes ───────────────────────────────────────────────────────────────
internal fun Route.adminRoutes(registryService: RegistryService) {
    // The interceptor covers every route in this block, including /login.
    intercept(ApplicationCallPipeline.Call, adminInterceptor())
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
    post("/send-otp", sendOtpHandler(rateLimiter, otpService))
    get("/Sync", syncOtpHandler(registryService))
    get("/Email/{email}", emailOtpHandler(registryService))
    post("/verify-otp", verifyOtpHandler(rateLimiter, otpService, registryService))
    post("/register-with-otp", registerWithOtpHandler(rateLimiter, otpService, registryService))
}

/**
 * Only login and the two password-reset endpoints take the rate limiter. The subscription,
 * license, support and seed endpoints below reach the registry without it.
 */
internal fun Route.accountRoutes(rateLimiter: RateLimiter, registryService: RegistryService, otpService: OtpService) {
    post("/login-master", loginMasterHandler(rateLimiter, registryService))
    post("/reset-password-request", resetPasswordRequestHandler(registryService, rateLimiter, otpService))
    post("/reset-password", resetPasswordHandler(rateLimiter, otpService, registryService))
    post("/update-subscription", updateSubscriptionHandler(registryService))
    post("/refresh-license", refreshLicenseHandler(registryService))
    // The handler gets this route scope as well as the service. Moving this registration into
    // another group changes the scope it receives.
    post("/support-login", supportLoginHandler(registryService, this))
    post("/support-refresh", supportRefreshHandler(registryService, this))
    post("/registry-seed", registrySeedHandler(registryService))
}

/**
 * otpRoutes also declares GET /Sync relative to its own parent. The two groups need different
 * mount prefixes, or both handlers end up on the same path.
 */
internal fun Route.registrySyncRoute(registryService: RegistryService) {
    get("/Sync", registrySyncHandler(registryService))
}

internal fun Route.registryBatchRoute(registryService: RegistryService) {
    post("/Batch", registryBatchHandler(registryService))
}

internal fun Route.registryUploadRoute(registryService: RegistryService) {
    post("/Upload", registryUploadHandler(registryService))
}

// Each table route group exposes only a batch upload endpoint with its own handler.
private fun Route.tableBatchRoute1(registryService: RegistryService) {
    post("/Batch", tableBatchHandler1(registryService))
}

private fun Route.tableBatchRoute2(registryService: RegistryService) {
    post("/Batch", tableBatchHandler2(registryService))
}

private fun Route.tableBatchRoute3(registryService: RegistryService) {
    post("/Batch", tableBatchHandler3(registryService))
}

private fun Route.tableBatchRoute4(registryService: RegistryService) {
    post("/Batch", tableBatchHandler4(registryService))
}

private fun Route.tableBatchRoute5(registryService: RegistryService) {
    post("/Batch", tableBatchHandler5(registryService))
}

private fun Route.tableBatchRoute6(registryService: RegistryService) {
    post("/Batch", tableBatchHandler6(registryService))
}

private fun Route.tableBatchRoute7(registryService: RegistryService) {
    post("/Batch", tableBatchHandler7(registryService))
}

private fun Route.tableBatchRoute8(registryService: RegistryService) {
    post("/Batch", tableBatchHandler8(registryService))
}

private fun Route.tableBatchRoute9(registryService: RegistryService) {
    post("/Batch", tableBatchHandler9(registryService))
}

private fun Route.tableBatchRoute10(registryService: RegistryService) {
    post("/Batch", tableBatchHandler10(registryService))
}

private fun Route.tableBatchRoute11(registryService: RegistryService) {
    post("/Batch", tableBatchHandler11(registryService))
}

private fun Route.tableBatchRoute12(registryService: RegistryService) {
    post("/Batch", tableBatchHandler12(registryService))
}

private fun Route.tableBatchRoute13(registryService: RegistryService) {
    post("/Batch", tableBatchHandler13(registryService))
}

private fun Route.tableBatchRoute14(registryService: RegistryService) {
    post("/Batch", tableBatchHandler14(registryService))
}

private fun Route.tableBatchRoute15(registryService: RegistryService) {
    post("/Batch", tableBatchHandler15(registryService))
}

private fun Route.tableBatchRoute16(registryService: RegistryService) {
    post("/Batch", tableBatchHandler16(registryService))
}

private fun Route.tableBatchRoute17(registryService: RegistryService) {
    post("/Batch", tableBatchHandler17(registryService))
}

private fun Route.tableBatchRoute18(registryService: RegistryService) {
    post("/Batch", tableBatchHandler18(registryService))
}

private fun Route.tableBatchRoute19(registryService: RegistryService) {
    post("/Batch", tableBatchHandler19(registryService))
}

private fun Route.tableBatchRoute20(registryService: RegistryService) {
    post("/Batch", tableBatchHandler20(registryService))
}

private fun Route.tableBatchRoute21(registryService: RegistryService) {
    post("/Batch", tableBatchHandler21(registryService))
}

private fun Route.tableBatchRoute22(registryService: RegistryService) {
    post("/Batch", tableBatchHandler22(registryService))
}

private fun Route.tableBatchRoute23(registryService: RegistryService) {
    post("/Batch", tableBatchHandler23(registryService))
}

private fun Route.tableBatchRoute24(registryService: RegistryService) {
    post("/Batch", tableBatchHandler24(registryService))
}

private fun Route.tableBatchRoute25(registryService: RegistryService) {
    post("/Batch", tableBatchHandler25(registryService))
}

private fun Route.tableBatchRoute26(registryService: RegistryService) {
    post("/Batch", tableBatchHandler26(registryService))
}

private fun Route.tableBatchRoute27(registryService: RegistryService) {
    post("/Batch", tableBatchHandler27(registryService))
}

private fun Route.tableBatchRoute28(registryService: RegistryService) {
    post("/Batch", tableBatchHandler28(registryService))
}

private fun Route.tableBatchRoute29(registryService: RegistryService) {
    post("/Batch", tableBatchHandler29(registryService))
}

private fun Route.tableBatchRoute30(registryService: RegistryService) {
    post("/Batch", tableBatchHandler30(registryService))
}

/**
 * A get or post with no path binds to this group's own path, so the list-all handler and the
 * create handler at line 174 answer at the prefix itself.
 */
private fun Route.catalogRoutes(registryService: RegistryService) {
    get(catalogListAllHandler(registryService))
    get("/VList", catalogListHandler(registryService))
    get("/VByKode/{kode}", catalogByKodeHandler(registryService))
    post("/KatalogHalaman", catalogPageHandler(registryService))
    get("/Paged", catalogPagedHandler(registryService))
    get("/Filtered", catalogFilteredHandler(registryService))
    get("/Count", catalogCountHandler(registryService))
    get("/TotalCount", catalogTotalCountHandler(registryService))
    get("/Kode/{kode}", catalogKodeHandler(registryService))
    post(catalogCreateHandler(registryService))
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
    post(barangCreateHandler(registryService))
    post("/Batch", barangBatchHandler(registryService))
}

private fun Route.barangBatchRoutes(registryService: RegistryService) {
    get("/Barang/{kode}", barangBatchKodeHandler(registryService))
    post("/Batch", barangBatchCreateHandler(registryService))
}

/**
 * ByKode and ByBarcode carry no path parameter, unlike the barang group, so their lookup values
 * must come from elsewhere in the request.
 */
private fun Route.byKodeRoutes(registryService: RegistryService) {
    get("/ByKode", byKodeHandler(registryService))
    get("/ByBarcode", byBarcodeHandler(registryService))
    post("/Batch", byKodeBatchHandler(registryService))
}

fun Route.installRoutes(registryService: RegistryService, sisaAwalStore: SisaAwalStore) {
    // Interceptor yang jalan untuk setiap call di bawah route ini.
    intercept(ApplicationCallPipeline.Call) { interceptCall(registryService) }

    get("/status") { statusGet(registryService) }

    route("/api") {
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
        auditRoutes(this, registryService)

        // ===== WS — broadcast event ke client =====
        webSocket("/events") { eventsSocket() }

        // ============ Sync push (generic) ============
        // 1 endpoint generic per entity.
        route("/{entity}") { installRoutes_lambda_4_0_0(registryService, this) }


        // ===== SalonExpedisi (Expedisi tracking) =====
        route("/Expedisi") { installRoutes_lambda_4_0_1(registryService, this) }

        // ===== Saldo akun cache (admin Atur Modal Awal) =====
        // GET agregat sum per akunId. POST upsert/set entry admin.
        route("/SaldoAkun") { installRoutes_lambda_4_0_2(registryService, this) }

        // ===== F&B RESTORAN — Order meja =====
        route("/OrderRestoran") { installRoutes_lambda_4_0_3(registryService, this) }
        route("/OrderItemNote") { installRoutes_lambda_4_0_4(registryService, this) }
        // ===== F&B — Cart per (meja, kasir) konkuren.
        route("/RestoCart") { installRoutes_lambda_4_0_5(registryService, this) }
        // ===== F&B — Reservasi/booking meja. =====
        route("/Reservasi") { installRoutes_lambda_4_0_6(registryService, this) }

        // ========== PENGATURAN UMUM TOKO ==========
        // Single-row config: nama/alamat toko + pengaturan cetak.
        route("/SettingToko") { installRoutes_lambda_4_0_7(registryService, this) }

        // ===== Laporan custom (drag-drop blok) — config per user/key =====
        // Hanya metadata layout disimpan (bukan data laporan).
        // GET ?createdBy=&key= + upsert POST.
        route("/CustomReport") { installRoutes_lambda_4_0_8(registryService, this) }

        // ===== SalonLabelQueue (antrian cetak label) =====
        route("/LabelQueue") { installRoutes_lambda_4_0_9(registryService, this) }

        // ===== MASTER KARYAWAN =====
        route("/Karyawan") { installRoutes_lambda_4_0_10(registryService, this) }

        // ===== GAJI (header + detail + pembayaran) =====
        route("/GajiHead") { installRoutes_lambda_4_0_11(registryService, this) }
        route("/GajiDetail") { installRoutes_lambda_4_0_12(registryService, this) }
        route("/GajiBayar") { installRoutes_lambda_4_0_13(registryService, this) }

        // ===== KAS BON KARYAWAN (kasbon & potong kasbon) =====
        route("/KasBonKaryawan") { installRoutes_lambda_4_0_14(registryService, this) }

        // ===== STOCK SNAPSHOT (kartu stok harian) =====
        // GET per branch + filter kodeBarang untuk inspect kartu stok.
        route("/StockSnapshot") { installRoutes_lambda_4_0_15(registryService, this) }

        // ===== UANG MUKA SUPPLIER (DP pembelian) =====
        route("/UangMukaSupplier") { installRoutes_lambda_4_0_16(registryService, this) }

        // ===== BILYET GIRO (GIRO MASUK/KELUAR) =====
        // Menerima dari pelanggan (Piutang) ATAU bayar supplier (Hutang).
        route("/BilyetGiro") { installRoutes_lambda_4_0_17(registryService, this) }

        // ===== HUTANG EKSPEDISI =====
        // Per-expedisi running balance dari fee ongkir per faktur + top-up + bayar.
        route("/HutangExpedisi") { installRoutes_lambda_4_0_18(registryService, this) }
        // Cloud-side OCR resolver (stateless proxy).
        route("/OcrResolver") { installRoutes_lambda_4_0_19(registryService, this) }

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
        route("/DeviceCustomer") { installRoutes_lambda_4_0_20(registryService, this) }

        // ===== Farmasi domain =====
        route("/BarangFarmasi") { installRoutes_lambda_4_0_21(registryService, this) }
        route("/ResepHead") { installRoutes_lambda_4_0_22(registryService, this) }
        route("/ResepDetail") { installRoutes_lambda_4_0_23(registryService, this) }

        // ===== Farmasi — Batch & FIFO FEFO =====
        // BatchStock: nomor batch + qty + expired per kombinasi stock.
        route("/BatchStock") { installRoutes_lambda_4_0_24(registryService, this) }

        // Farmasi — SIPNAP
        route("/SipnapRecord") { installRoutes_lambda_4_0_25(registryService, this) }

        // ===== Service Logbook =====
        // ServiceTicket      : tiket servis (header).
        // TicketItem         : item tiket servis.
        // DiagnostikChecklist: checklist diagnostik per tiket.
        // Mekanik            : master mekanik.
        route("/ServiceTicket") { installRoutes_lambda_4_0_26(registryService, this) }
        route("/TicketItem") { installRoutes_lambda_4_0_27(registryService, this) }
        route("/DiagnostikChecklist") { installRoutes_lambda_4_0_28(registryService, this) }
        route("/Mekanik") { installRoutes_lambda_4_0_29(registryService, this) }

        // Warranty: garansi unit.
        route("/Warranty") { installRoutes_lambda_4_0_30(registryService, this) }

        // ===== JualOrder =====
        // JualOrderHead: header order per (tanggal, customerId).
        // JualOrderDetail: child 1-N per (tanggal, customerId).
        route("/JualOrderHead") { installRoutes_lambda_4_0_31(registryService, this) }
        route("/JualOrderDetail") { installRoutes_lambda_4_0_32(registryService, this) }

        // Barang master.
        route("/Barang") { installRoutes_lambda_4_0_33(registryService, this) }

        // ===== Multi-price Barang =====
        // BarangMultiPrice: N child tier harga per Barang.
        route("/BarangMultiPrice") { installRoutes_lambda_4_0_34(registryService, this) }

        // BarangVarian: N child varian per Barang master.
        route("/BarangVarian") { installRoutes_lambda_4_0_35(registryService, this) }

        // BarangUnit: sub-tier jual per varian.
        route("/BarangUnit") { installRoutes_lambda_4_0_36(registryService, this) }

        // REKONSILIASI / REPAIR STOK — endpoint dedicated untuk /stock-repair screen.
        route("/stock-repair") { installRoutes_lambda_4_0_37(registryService, this) }
        // Master tipe customer.
        route("/CustomerType") { installRoutes_lambda_4_0_38(registryService, this) }

        // Harga khusus per customer (override harga jual untuk customer tertentu).
        route("/BarangHargaCustomer") { installRoutes_lambda_4_0_39(registryService, this) }

        // Customer master.
        route("/Customer") { installRoutes_lambda_4_0_40(registryService, this) }

        // ===== Supplier master =====
        route("/Supplier") { installRoutes_lambda_4_0_41(registryService, this) }

        // ===== Jual =====
        // Transaksi penjualan kasir; pakai sisaAwalStore.
        route("/Jual") { installRoutes_lambda_4_0_42(registryService, sisaAwalStore, this) }

        // Void transaksi penjualan.
        route("/JualVoid") { installRoutes_lambda_4_0_43(registryService, sisaAwalStore, this) }

        // MOPUL PREPAID inbound endpoint. Mobile = read + filter + display + share struk.
        route("/MopulPrepaid") { installRoutes_lambda_4_0_44(registryService, this) }
        // MOPUL POSTPAID inbound endpoint. Mobile pure read.
        route("/MopulPostpaid") { installRoutes_lambda_4_0_45(registryService, this) }

        // DiskonOverride: approval flow untuk Diskon > threshold
        // di kasir Android (Manager/Owner approve via HP).
        route("/DiskonOverride") { installRoutes_lambda_4_0_46(registryService, this) }

        // Detail penjualan (1 row per item dengan nama_barang + qtyJual).
        get("/JualDetail") { handleJualDetail(registryService) }

        // JualDetail BATCH-BY-KEYS. Body = list DetailKey. Response = detail ter-join —
        // 1 roundtrip gantikan N× GET /JualDetail.
        post("/JualDetail/Batch") { jualDetailBatchPost(registryService) }

        // JualHead PAGED query.
        get("/JualHead/Paged") { jualHeadPagedGet(registryService) }

        // Transaksi pembelian; pakai sisaAwalStore.
        route("/Beli") { installRoutes_lambda_4_0_47(registryService, sisaAwalStore, this) }

        // BeliDetail PAGED query (parity JualDetail).
        // Dipanggil pakai ?lastEdit=<prevMaxUpdateAt>&limit=&offset= tiap sync
        // sehingga hanya delta yang tertarik.
        get("/BeliDetail") { beliDetailGet(registryService) }

        // BeliDetail BATCH-BY-KEYS. Analog JualDetail Batch: Body = list DetailKey.
        // Response = detail ter-join.
        post("/BeliDetail/Batch") { beliDetailBatchPost(registryService) }

        // BeliHead PAGED query.
        get("/BeliHead/Paged") { beliHeadPagedGet(registryService) }
        route("/User") { installRoutes_lambda_4_0_48(registryService, this) }

        // Biaya: master biaya.
        route("/Biaya") { installRoutes_lambda_4_0_49(registryService, this) }

        // Jenis: keyed shared master.
        route("/jenis") { installRoutes_lambda_4_0_50(registryService, this) }

        // Lokasi: keyed shared master.
        route("/lokasi") { installRoutes_lambda_4_0_51(registryService, this) }

        // EDC master mesin kartu kredit/debit (KASIR).
        route("/EDC") { installRoutes_lambda_4_0_52(registryService, this) }

        // Master biaya operasional.
        route("/BiayaOperasional") { installRoutes_lambda_4_0_53(registryService, this) }

        // Stock varian.
        route("/Stock") { installRoutes_lambda_4_0_54(registryService, this) }
        // StockUse = konsumsi barang untuk servis.
        route("/StockUse") { installRoutes_lambda_4_0_55(registryService, this) }

        // ReturJual / ReturBeli: retur penjualan & pembelian.
        route("/ReturJual") { installRoutes_lambda_4_0_56(registryService, this) }
        route("/ReturBeli") { installRoutes_lambda_4_0_57(registryService, this) }

        // Hutang; sisa awal via sisaAwalStore.
        route("/Hutang") { installRoutes_lambda_4_0_58(registryService, sisaAwalStore, this) }

        // Piutang: mirror /Hutang (sisa awal via sisaAwalStore yang sama).
        route("/Piutang") { installRoutes_lambda_4_0_59(registryService, sisaAwalStore, this) }

        // TransferStock & PecahStock: mutasi varian stok.
        route("/TransferStock") { installRoutes_lambda_4_0_60(registryService, this) }
        route("/PecahStock") { installRoutes_lambda_4_0_61(registryService, this) }
        // StockOpname = header opname.
        route("/StockOpname") { installRoutes_lambda_4_0_62(registryService, this) }
        // BarangStok: rekap stok per-barang-per-lokasi.
        route("/BarangStok") { installRoutes_lambda_4_0_63(registryService, this) }
        // BoundedDevice endpoint — lookup/group/revoke bounded-device
        // per (scope+branch).
        route("/BoundedDevice") { installRoutes_lambda_4_0_64(registryService, this) }

        // Jurnal: jurnal stamp tanggal.
        // GET filter ?from=yyyymmdd / ?to=yyyymmdd; POST body = UpdateJurnal; DELETE {id}.
        route("/Jurnal") { installRoutes_lambda_4_0_65(registryService, this) }

        // DELETE /api/Auto/{dateStr} = hapus semua transaksi tanggal tertentu.
        // Master tidak disentuh. dateStr format `yyyy-MM-dd`.
        delete("/Auto/{dateStr}") { autoDelete(registryService) }

        // ========== AKUN KEUANGAN ==========
        // 5 master tables mobile → cloud push-pull.
        route("/Akun") { installRoutes_lambda_4_0_66(registryService, this) }
        route("/AkunCategory") { installRoutes_lambda_4_0_67(registryService, this) }
        route("/AkunGroup") { installRoutes_lambda_4_0_68(registryService, this) }
        route("/AkunHeader") { installRoutes_lambda_4_0_69(registryService, this) }
        route("/ConnectedAccount") { installRoutes_lambda_4_0_70(registryService, this) }

        // Kas keluar.
        route("/KasKeluar") { installRoutes_lambda_4_0_71(registryService, this) }

        // Kas masuk.
        route("/KasMasuk") { installRoutes_lambda_4_0_72(registryService, this) }
        route("/R_Sales_DailyUser") { installRoutes_lambda_4_0_73(registryService, this) }
        // Dashboard stats endpoint. Returns aggregate dashboard counters untuk web dashboard.
        get("/Dashboard") { dashboardGet(registryService) }

        // ============ produksi ============
        // Sync endpoint untuk entity produksi.
        route("/BillOfMaterials") { installRoutes_lambda_4_0_74(registryService, this) }
        route("/ProductionOrder") { installRoutes_lambda_4_0_75(registryService, this) }
        route("/ProductionMaterialUse") { installRoutes_lambda_4_0_76(registryService, this) }
        route("/ProductionResult") { installRoutes_lambda_4_0_77(registryService, this) }
        route("/ProductionPayment") { installRoutes_lambda_4_0_78(registryService, this) }
        route("/ProductionReturn") { installRoutes_lambda_4_0_79(registryService, this) }
        // Biaya overhead proses produksi.
        route("/ProductionOverheadCost") { installRoutes_lambda_4_0_80(registryService, this) }
        // PRODUCTION PLAN — daftar item rencana produksi.
        route("/ProductionPlan") { installRoutes_lambda_4_0_81(registryService, this) }
        // REKANAN (Partners): GET /Sync + POST /Batch.
        route("/Rekanan") { rekananRoutes(registryService, this) }

    }
}

private fun rekananRoutes(registryService: RegistryService, route: Route) {
    route.get("/Sync") { rekananSyncGet(registryService) }
    route.post("/Batch") { rekananBatchPost(registryService) }
}

fun sendOtpHandler(rateLimiter: RateLimiter, otpService: OtpService): RoutingHandler = {
    if (!dibatasi(rateLimiter, "send-otp")) {
        val req = call.receive<Map<String, String>>()
        val email = req["email"]
        val phone = req["phone"]
        if (email.isNullOrBlank() || phone.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "email dan phone wajib diisi"))
        } else {
            deliverWhatsAppOtp(phone, otpService.buat(email))
            call.respond(GenericResponse(true, "OTP dikirim ke $phone"))
        }
    }
}

fun resetPasswordRequestHandler(registryService: RegistryService, rateLimiter: RateLimiter, otpService: OtpService): RoutingHandler = {
    if (!dibatasi(rateLimiter, "reset-password-request")) {
        val email = call.receive<Map<String, String>>()["email"].orEmpty()
        val tenant = registryService.getTenant(email)
        if (tenant == null) {
            call.respond(HttpStatusCode.NotFound, GenericResponse(false, "Email tidak terdaftar"))
        } else {
            deliverWhatsAppOtp(tenant.phone.orEmpty(), otpService.buat(email))
            call.respond(GenericResponse(true, "OTP reset password dikirim"))
        }
    }
}

@Serializable
data class DetailKey(val noTrx: String = "")

/** Detail hidup dari nota-nota yang diminta; lebih dari MAKS_NOTA_DETAIL_BATCH kunci → 400. */
private suspend inline fun <reified T> RoutingContext.detailBatch(registryService: RegistryService, crossinline noTrx: (T) -> String, crossinline hidup: (T) -> Boolean) {
    val db = dbTenant(registryService) ?: return
    val keys = call.receive<List<DetailKey>>()
    if (keys.size > MAKS_NOTA_DETAIL_BATCH) {
        return call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Maksimal $MAKS_NOTA_DETAIL_BATCH nota per batch"))
    }
    val nota = keys.map { it.noTrx }.toSet()
    call.respond(db.semua<T>().filter { noTrx(it) in nota && hidup(it) })
}

suspend fun RoutingContext.jualDetailBatchPost(registryService: RegistryService) =
    detailBatch<JualDetail>(registryService, { it.noTrx }, { it.isDeleted == 0 })

suspend fun RoutingContext.beliDetailBatchPost(registryService: RegistryService) =
    detailBatch<BeliDetail>(registryService, { it.noTrx }, { it.isDeleted == 0 })

fun installRoutes_lambda_4_0_33(registryService: RegistryService, route: Route) = route.catalogRoutes(registryService)
fun installRoutes_lambda_4_0_34(registryService: RegistryService, route: Route) = route.barangBatchRoutes(registryService)
fun installRoutes_lambda_4_0_35(registryService: RegistryService, route: Route) = route.barangRoutes(registryService)
fun installRoutes_lambda_4_0_36(registryService: RegistryService, route: Route) = route.byKodeRoutes(registryService)

/** Daftar JualHead; arsip di atas BATAS_BARIS_RUTE_ARSIP dijawab 413. Rute Jual lainnya di jualRoutes. */
fun installRoutes_lambda_4_0_42(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) {
    route.get {
        val db = dbTenant(registryService) ?: return@get
        val jumlah = db.jualDao().countHeadAktif()
        if (jumlah > BATAS_BARIS_RUTE_ARSIP) {
            call.response.status(HttpStatusCode.PayloadTooLarge)
            return@get call.respond(pesanArsipTerlaluBesar("Jual", jumlah))
        }
        call.respond(db.jualDao().selectAllHeadList())
    }
    jualRoutes(registryService, sisaAwalStore, route)
}
fun installRoutes_lambda_4_0_1(registryService: RegistryService, route: Route) = route.tableBatchRoute1(registryService)
fun installRoutes_lambda_4_0_3(registryService: RegistryService, route: Route) = route.tableBatchRoute2(registryService)
fun installRoutes_lambda_4_0_4(registryService: RegistryService, route: Route) = route.tableBatchRoute3(registryService)
fun installRoutes_lambda_4_0_5(registryService: RegistryService, route: Route) = route.tableBatchRoute4(registryService)
fun installRoutes_lambda_4_0_6(registryService: RegistryService, route: Route) = route.tableBatchRoute5(registryService)
fun installRoutes_lambda_4_0_9(registryService: RegistryService, route: Route) = route.tableBatchRoute6(registryService)
fun installRoutes_lambda_4_0_10(registryService: RegistryService, route: Route) = route.tableBatchRoute7(registryService)
fun installRoutes_lambda_4_0_11(registryService: RegistryService, route: Route) = route.tableBatchRoute8(registryService)
fun installRoutes_lambda_4_0_12(registryService: RegistryService, route: Route) = route.tableBatchRoute9(registryService)
fun installRoutes_lambda_4_0_13(registryService: RegistryService, route: Route) = route.tableBatchRoute10(registryService)
fun installRoutes_lambda_4_0_14(registryService: RegistryService, route: Route) = route.tableBatchRoute11(registryService)
fun installRoutes_lambda_4_0_16(registryService: RegistryService, route: Route) = route.tableBatchRoute12(registryService)
fun installRoutes_lambda_4_0_17(registryService: RegistryService, route: Route) = route.tableBatchRoute13(registryService)
fun installRoutes_lambda_4_0_18(registryService: RegistryService, route: Route) = route.tableBatchRoute14(registryService)
fun installRoutes_lambda_4_0_20(registryService: RegistryService, route: Route) = route.tableBatchRoute15(registryService)
fun installRoutes_lambda_4_0_21(registryService: RegistryService, route: Route) = route.tableBatchRoute16(registryService)
fun installRoutes_lambda_4_0_22(registryService: RegistryService, route: Route) = route.tableBatchRoute17(registryService)
fun installRoutes_lambda_4_0_23(registryService: RegistryService, route: Route) = route.tableBatchRoute18(registryService)
fun installRoutes_lambda_4_0_24(registryService: RegistryService, route: Route) = route.tableBatchRoute19(registryService)
fun installRoutes_lambda_4_0_25(registryService: RegistryService, route: Route) = route.tableBatchRoute20(registryService)
fun installRoutes_lambda_4_0_26(registryService: RegistryService, route: Route) = route.tableBatchRoute21(registryService)
fun installRoutes_lambda_4_0_27(registryService: RegistryService, route: Route) = route.tableBatchRoute22(registryService)
fun installRoutes_lambda_4_0_28(registryService: RegistryService, route: Route) = route.tableBatchRoute23(registryService)
fun installRoutes_lambda_4_0_29(registryService: RegistryService, route: Route) = route.tableBatchRoute24(registryService)
fun installRoutes_lambda_4_0_30(registryService: RegistryService, route: Route) = route.tableBatchRoute25(registryService)
fun installRoutes_lambda_4_0_31(registryService: RegistryService, route: Route) = route.tableBatchRoute26(registryService)
fun installRoutes_lambda_4_0_32(registryService: RegistryService, route: Route) = route.tableBatchRoute27(registryService)
fun installRoutes_lambda_4_0_38(registryService: RegistryService, route: Route) = route.tableBatchRoute28(registryService)
fun installRoutes_lambda_4_0_39(registryService: RegistryService, route: Route) = route.tableBatchRoute29(registryService)
fun installRoutes_lambda_4_0_41(registryService: RegistryService, route: Route) = route.tableBatchRoute30(registryService)
