/*
 * Ktor interceptors and handlers for administration: subscriptions, support admins, OCR settings,
 * bound devices, the action log and renewal requests. penjaga builds interceptors that answer 401
 * and finish the pipeline when a check fails. adminKeySah compares X-Admin-Key with the
 * keikopos.adminKey setting. Handlers read PermintaanAdmin or service types from the body. Their
 * results become responses through hasil (true gives 200 with GenericResponse, false gives 404),
 * jawab (null gives 404) and putuskan (404 or 409). Approving a renewal extends the tenant's
 * expiry inside the putuskan callback.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.PipelineCall
import io.ktor.server.application.call
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import io.ktor.server.routing.RoutingPipelineCall
import io.ktor.server.routing.get
import io.ktor.server.util.getOrFail
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.Serializable
import snr.keikopos.models.GenericResponse
import snr.keikopos.server.RenewalService.Perpanjangan
import java.time.LocalDate

/**
 * Every field defaults to "", so each handler can send only the fields it uses.
 */
@Serializable
data class PermintaanAdmin(val email: String = "", val type: String = "", val expired: String = "", val deviceId: String = "")

/** Header X-Admin-Key sama dengan setelan keikopos.adminKey; tanpa setelan selalu ditolak. */
internal fun adminKeySah(call: ApplicationCall): Boolean =
    setting("keikopos.adminKey").let { !it.isNullOrEmpty() && call.request.headers["X-Admin-Key"] == it }

/** Panggilan yang tidak sah: 401 dan selesai. */
private fun penjaga(sah: (PipelineCall) -> Boolean): suspend PipelineContext<Unit, PipelineCall>.(Unit) -> Unit = {
    if (!sah(call)) call.respond(HttpStatusCode.Unauthorized).also { finish() }
}

/**
 * Lets a call through only when the admin key matches.
 */
fun adminInterceptor() = penjaga(::adminKeySah)

/** /status/{email}: token tenant; /request: handler memeriksa email badan; sisanya kunci admin. */
fun renewalInterceptor() = penjaga { c ->
    val p = (c as RoutingPipelineCall).pathParameters
    // When an email path parameter exists, only the tenant token decides and the admin key is not
    // checked. Without one, a path ending in /request with no id passes. Otherwise the admin key
    // is needed, because && binds before ||.
    p["email"]?.let(c::requireValidAuth)
        ?: (p["id"] == null && c.request.path().endsWith("/request") || adminKeySah(c))
}

fun aksiLogAdminRoutes(route: Route) {
    route.get("/aksi-log") {
        val q = call.request.queryParameters
        // maxAgeDays that is missing or not a number becomes 0.
        call.respond(AksiLogStore.daftar(q["email"], cutoffFor(q["maxAgeDays"]?.toLongOrNull() ?: 0)))
    }
}

/** Berhasil → {"success":true,...}, else 404. */
private suspend fun RoutingContext.hasil(berhasil: Boolean) =
    if (berhasil) call.respond(GenericResponse(true, "OK")) else call.respond(HttpStatusCode.NotFound)

/** Menjawab nilai, atau 404 bila null. */
private suspend inline fun <reified T : Any> RoutingContext.jawab(nilai: T?) =
    nilai?.let { call.respond(it) } ?: call.respond(HttpStatusCode.NotFound)

/**
 * getOrFail throws when the email query parameter is absent.
 */
private fun RoutingContext.emailQuery() = call.request.queryParameters.getOrFail("email")

/**
 * Always answers {"success":true}.
 */
fun loginHandler(): RoutingHandler = { call.respond(mapOf("success" to true)) }
fun tenantsHandler(registryService: RegistryService): RoutingHandler = { call.respond(registryService.getAllTenants()) }
fun supportAdminsHandler(): RoutingHandler = { call.respond(RegistryService.aktif.getSupportAdmins()) }

/**
 * Any blank email, password or nama gives 400. Otherwise addSupportAdmin runs first, and then
 * hasil(true) answers 200.
 */
fun supportAdminCreateHandler(): RoutingHandler = {
    val a = call.receive<RegistryService.SupportAdmin>()
    if (listOf(a.email, a.password, a.nama).any { it.isBlank() }) call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Isian kosong"))
    else hasil(true.also { RegistryService.aktif.addSupportAdmin(a.email, a.password, a.nama) })
}

/**
 * Checks the admin key itself whatever the interceptor did. A false result from setSubscription
 * becomes 404.
 */
fun updateSubscriptionHandler(registryService: RegistryService): RoutingHandler = {
    if (!adminKeySah(call)) call.respond(HttpStatusCode.Unauthorized)
    else call.receive<PermintaanAdmin>().let { hasil(registryService.setSubscription(it.email, it.type, it.expired)) }
}

/**
 * Only the email from the body is used; an unknown tenant gives 404.
 */
fun deleteTenantHandler(registryService: RegistryService): RoutingHandler = {
    hasil(registryService.deleteTenant(call.receive<PermintaanAdmin>().email))
}

/**
 * A missing id becomes "", and a missing model, provider, URL or active flag takes the fixed
 * default. The list then replaces every stored config for the email in the query.
 */
fun ocrConfigSaveHandler(registryService: RegistryService): RoutingHandler = {
    val rows = call.receive<OcrProxyService.OcrConfigListRequest>().rows.map { r ->
        RegistryService.OcrConfigRow(
            r.id ?: "", r.apiKey, r.model ?: "agnes/agnes-3.0-flash", r.providers ?: "Agnes",
            r.baseUrl ?: "https://ai.pos-vendor.example/v1/chat/completions", r.isActive ?: true,
        )
    }
    registryService.replaceOcrConfigs(emailQuery(), rows)
    hasil(true)
}

/**
 * Lists the OCR configs for the email given in the query.
 */
fun ocrConfigHandler(registryService: RegistryService): RoutingHandler = { call.respond(registryService.getAllOcrConfigs(emailQuery())) }

/**
 * An unknown tenant, whose database is null, gives 404.
 */
fun devicesHandler(registryService: RegistryService): RoutingHandler = {
    jawab(registryService.getTenantDb(emailQuery())?.boundedDeviceDao()?.selectAll())
}

/** Hapus atau reset BoundedDevice {email, deviceId} badan; tak dikenal → 404. */
private suspend fun RoutingContext.ubahPerangkat(registryService: RegistryService, hapus: Boolean) {
    val p = call.receive<PermintaanAdmin>()
    val db = registryService.getTenantDb(p.email)
    // Every device row with this deviceId, which may be more than one. An unknown tenant or
    // deviceId gives an empty list.
    val rows = db?.boundedDeviceDao()?.selectAll()?.filter { it.deviceId == p.deviceId }.orEmpty()
    // Delete removes each row by its id. Reset keeps the row but clears hardwareId and sets
    // isActive to 0.
    rows.forEach { if (hapus) db!!.hapusBaris("BoundedDevice", it.id) else db!!.boundedDeviceDao().upsert(it.copy(hardwareId = "", isActive = 0)) }
    // 404 when no row matched.
    hasil(rows.isNotEmpty())
}

fun deviceDeleteHandler(registryService: RegistryService): RoutingHandler = { ubahPerangkat(registryService, true) }
fun deviceResetHandler(registryService: RegistryService): RoutingHandler = { ubahPerangkat(registryService, false) }

/**
 * The token must belong to the email in the body. An unknown tenant, or a null result from ajukan,
 * gives 404.
 */
fun renewalRequestHandler(registryService: RegistryService, renewalService: RenewalService): RoutingHandler = {
    val p = call.receive<Perpanjangan>()
    if (!call.requireValidAuth(p.email)) call.respond(HttpStatusCode.Unauthorized)
    else jawab(registryService.getTenant(p.email)?.let { renewalService.ajukan(p) })
}

/**
 * A missing email path parameter throws NullPointerException; no request gives 404.
 */
fun renewalStatusHandler(renewalService: RenewalService): RoutingHandler = { jawab(renewalService.terbaru(call.parameters["email"]!!)) }

/**
 * The status query parameter is optional and is passed on as null when absent.
 */
fun renewalListHandler(renewalService: RenewalService): RoutingHandler = {
    call.respond(renewalService.daftar(call.request.queryParameters["status"]))
}

fun renewalDetailHandler(renewalService: RenewalService): RoutingHandler = { jawab(renewalService.ambil(call.parameters["id"]!!)) }

/** Memutus permohonan {id}: tak ada → 404, sudah diputus → 409. */
private suspend fun RoutingContext.putuskan(s: RenewalService, status: String, alasan: String = "", aksi: (Perpanjangan) -> Unit = {}) {
    val id = call.parameters["id"]!!
    // The existence check comes first so that an unknown id gives 404 and is not taken for an
    // already-decided request.
    if (s.ambil(id) == null) return call.respond(HttpStatusCode.NotFound)
    // A null from putuskan means the request was already decided, so the reply is 409.
    s.putuskan(id, status, alasan, aksi)?.let { call.respond(it) }
        ?: call.respond(HttpStatusCode.Conflict, GenericResponse(false, "Permohonan sudah diputus"))
}

fun renewalApproveHandler(renewalService: RenewalService, registryService: RegistryService): RoutingHandler = {
    putuskan(renewalService, DISETUJUI) { p ->
        val lama = runCatching { LocalDate.parse(registryService.getTenant(p.email)!!.expired) }.getOrNull()
        // Counts from the later of today and the current expiry, and a missing or unparsable
        // expiry counts as today. Expiry 10 days away with bulan = 3 gives that date plus 3
        // months; a past expiry gives today plus 3 months.
        val baru = listOfNotNull(LocalDate.now(), lama).max().plusMonths(p.bulan.toLong())
        // Throws IllegalStateException when the tenant record is not updated.
        check(registryService.setSubscription(p.email, p.type, baru.toString()))
        // The promo code is recorded only after the subscription update succeeds.
        if (!p.kodePromo.isNullOrBlank()) registryService.promotionDao().catat(p.kodePromo, p.email)
    }
}

/**
 * Records the rejection with the alasan from the body; no other action runs.
 */
fun renewalRejectHandler(renewalService: RenewalService): RoutingHandler = {
    putuskan(renewalService, DITOLAK, call.receive<Perpanjangan>().alasan)
}

fun renewalStatsHandler(renewalService: RenewalService): RoutingHandler = { call.respond(renewalService.statistik()) }
