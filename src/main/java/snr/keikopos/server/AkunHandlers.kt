/*
 * Account handlers: OTP checks, password reset, license refresh, support login, and registry seed,
 * sync and upload. Bodies are read as flat string maps by badan, and missing keys are taken as "".
 * callInterceptor requires a Bearer token for the email in the path on GET only. Support tokens
 * are strings "support|email|expiryMs" signed with tandatangani and opened with bukaToken. The
 * registry routes need the admin key, checked by bukanAdmin.
 */
package snr.keikopos.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.PipelineCall
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import snr.keikopos.db.periksaIntegritas
import snr.keikopos.models.GenericResponse
import java.io.File

/**
 * A tenant entry in a support login reply, with its license token.
 */
@kotlinx.serialization.Serializable
data class SupportTenant(
    val email: String, val uid: String, val nama: String, val namaToko: String,
    val type: String, val expired: String, val licenseToken: String,
)

@kotlinx.serialization.Serializable
data class SupportLogin(val token: String, val tenants: List<SupportTenant>)

/**
 * 401 with a GenericResponse body.
 */
private suspend fun ApplicationCall.tolak() = respond(HttpStatusCode.Unauthorized, GenericResponse(false, "Unauthorized"))

/** true = 401 sudah dijawab. */
private suspend fun RoutingContext.bukanAdmin(): Boolean = !adminKeySah(call) && run { call.tolak(); true }

/**
 * The body must be a JSON object with string values; anything else makes receive throw.
 */
private suspend fun RoutingContext.badan() = call.receive<Map<String, String>>()

/** GET butuh token Bearer email yang ditanya; POST lewat. */
fun callInterceptor(): suspend PipelineContext<Unit, PipelineCall>.(Unit) -> Unit = {
    if (context.request.httpMethod == HttpMethod.Get && !context.requireValidAuth(context.parameters["email"].orEmpty())) {
        // A GET with no email parameter is checked against "".
        context.tolak()
        // finish stops the pipeline, so the route handler never runs.
        finish()
    }
}

private suspend fun RoutingContext.jawabTenant(rs: RegistryService) =
    rs.getTenant(call.parameters["email"].orEmpty())?.let { call.respond(it) } ?: call.respond(HttpStatusCode.NotFound)

/**
 * Answers the tenant record for the email path parameter, or 404 when it is unknown;
 * emailOtpHandler below does the same.
 */
fun syncOtpHandler(registryService: RegistryService): RoutingHandler = { jawabTenant(registryService) }
fun emailOtpHandler(registryService: RegistryService): RoutingHandler = { jawabTenant(registryService) }

/** Email baru masih memakai kodenya di register-with-otp. */
fun verifyOtpHandler(rateLimiter: RateLimiter, otpService: OtpService, registryService: RegistryService): RoutingHandler = {
    if (!dibatasi(rateLimiter, "verify-otp")) {
        val req = badan()
        val tenant = registryService.getTenant(req["email"].orEmpty())
        // The code is used up only when the tenant exists.
        val sah = otpService.periksa(req["email"].orEmpty(), req["otp"].orEmpty(), pakai = tenant != null)
        // A token is added only when the code is valid and the tenant exists.
        call.respond(buildJsonObject { put("success", sah); if (sah && tenant != null) put("token", createAuthToken(tenant)) })
    }
}

fun resetPasswordHandler(rateLimiter: RateLimiter, otpService: OtpService, registryService: RegistryService): RoutingHandler = {
    if (!dibatasi(rateLimiter, "reset-password")) {
        val req = badan()
        val (email, password) = req["email"].orEmpty() to req["password"].orEmpty()
        // Checked left to right: the OTP is tested only for a non-blank password, and the password
        // is set only after the OTP passes. Every failure gets the same 400 message.
        if (password.isBlank() || !otpService.periksa(email, req["otp"].orEmpty()) || !registryService.setPassword(email, password)) {
            call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Kode OTP salah atau kedaluwarsa"))
        } else call.respond(GenericResponse(true, "Password diganti"))
    }
}

/**
 * 401 when no license comes back or the token does not belong to the email in the body.
 */
fun refreshLicenseHandler(registryService: RegistryService): RoutingHandler = {
    val email = badan()["email"].orEmpty()
    val lisensi = registryService.refreshLicenseToken(email)
    if (lisensi == null || !call.requireValidAuth(email)) call.tolak() else call.respond(lisensi)
}

private fun tokenSupportSah(token: String, email: String): Boolean {
    val b = bukaToken(token)?.split('|').orEmpty()
    // Needs exactly three parts: "support", the email from the body, and an expiry in ms later
    // than now. An email containing '|' splits into more parts and fails. A non-numeric expiry
    // becomes 0 and so has already expired.
    return b.size == 3 && b[0] == "support" && b[1] == email && (b[2].toLongOrNull() ?: 0) > System.currentTimeMillis()
}

/**
 * The new token expires 86_400_000 ms, that is 24 hours, after it is issued.
 */
private suspend fun RoutingContext.jawabSupport(rs: RegistryService, route: Route, email: String) =
    call.respond(SupportLogin(tandatangani("support|$email|${System.currentTimeMillis() + 86_400_000}"), daftarTenantSupport(rs, route)))

fun supportLoginHandler(registryService: RegistryService, route: Route): RoutingHandler = {
    val req = badan()
    val email = req["email"].orEmpty()
    if (registryService.validateSupportLogin(email, req["password"].orEmpty())) jawabSupport(registryService, route, email) else call.tolak()
}

/**
 * A valid token, with "Bearer " removed, is swapped for a fresh 24-hour token and the tenant list.
 */
fun supportRefreshHandler(registryService: RegistryService, route: Route): RoutingHandler = {
    val email = badan()["email"].orEmpty()
    val token = call.request.headers["Authorization"].orEmpty().removePrefix("Bearer ").trim()
    if (tokenSupportSah(token, email)) jawabSupport(registryService, route, email) else call.tolak()
}

private suspend fun RoutingContext.upsertTenants(registryService: RegistryService) {
    // bukanAdmin has already answered 401 when it returns true.
    if (bukanAdmin()) return
    val rows = call.receive<List<RegistryService.TenantSeed>>()
    // One blank email rejects the whole batch before any row is written.
    if (rows.any { it.email.isBlank() }) return call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "email kosong"))
    // Rows are written one at a time, and count is the number of rows received.
    rows.forEach(registryService::upsertTenant)
    call.respond(buildJsonObject { put("count", rows.size) })
}

/**
 * Seed and batch run the same upsert; registryBatchHandler below is identical.
 */
fun registrySeedHandler(registryService: RegistryService): RoutingHandler = { upsertTenants(registryService) }
fun registryBatchHandler(registryService: RegistryService): RoutingHandler = { upsertTenants(registryService) }

/**
 * A missing or non-numeric since is passed as -1.
 */
fun registrySyncHandler(registryService: RegistryService): RoutingHandler = {
    if (!bukanAdmin()) call.respond(registryService.tenantsSince(call.parameters["since"]?.toLongOrNull() ?: -1))
}

fun registryUploadHandler(registryService: RegistryService): RoutingHandler = {
    if (!bukanAdmin()) {
        // The uploaded bytes go into a temporary file so the SQLite driver can open them.
        val f = File.createTempFile("registry", ".db").apply { writeBytes(call.receive<ByteArray>()) }
        // gantiRegistry runs only if the integrity check passes. Any exception from either step
        // becomes a 400 with its message.
        val cek = runCatching {
            periksaIntegritas(f)
            registryService.gantiRegistry(f)
        }
        // The temporary file is deleted after both steps return, whether they succeeded or failed.
        f.delete()
        val e = cek.exceptionOrNull()
        if (e == null) call.respond(GenericResponse(true, "Registry diganti"))
        else call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Database integrity check failed: ${e.message}"))
    }
}
