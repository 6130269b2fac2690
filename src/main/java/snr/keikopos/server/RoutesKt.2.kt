package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import snr.keikopos.models.LoginBootstrapResponse
import snr.keikopos.models.LoginRequest
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.models.toModel

// Answers a bootstrap login request: validates the credentials, loads the tenant's users, company
// and access rights, and responds with the bootstrap payload or an unauthorized error.
// Returns whether the login succeeded.
private suspend fun ApplicationCall.respondBootstrapLogin(
    registryService: RegistryService,
    req: LoginRequest
): Boolean {
    val user = registryService.validateLogin(req.email, req.password)
    if (user == null) {
        // The status is set before respond so the failure body goes out with 401.
        response.status(HttpStatusCode.Unauthorized)
        respond(
            LoginBootstrapResponse(
                success = false,
                message = "Email atau Password salah"
            )
        )
        return false
    }

    val tenantDb = registryService.getTenantDb(req.email)
    // A missing tenant database or empty DAO result becomes an empty list, so login still succeeds
    // with no users, company or access rights.
    val users = tenantDb?.userDao()?.getAllUsers()?.map { it.toModel() } ?: emptyList()
    val perusahaan = tenantDb?.perusahaanDao()?.getPerusahaan()?.let { listOf(it.toModel()) } ?: emptyList()
    val hakAkses = tenantDb?.hakAksesDao()?.getAllHakAkses()?.map { it.toModel() } ?: emptyList()

    // needSync is true only when at least one tenant user was loaded; hasAdmin is always sent as
    // true.
    respond(
        LoginBootstrapResponse(
            success = true,
            token = createAuthToken(user),
            user = user,
            users = users,
            perusahaan = perusahaan,
            hakAkses = hakAkses,
            needSync = users.isNotEmpty(),
            hasAdmin = true
        )
    )
    return true
}
