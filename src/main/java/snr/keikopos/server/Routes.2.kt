package snr.keikopos.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.intercept
import io.ktor.server.routing.post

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
            db?.perusahaanDao()?.getPerusahaan()?.naPer ?: ""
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
private fun Route.adminRoutes(registryService: RegistryService) {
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
private fun Route.renewalRoutes(registryService: RegistryService, renewalService: RenewalService) {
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
