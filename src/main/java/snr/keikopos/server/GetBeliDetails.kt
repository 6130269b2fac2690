/*
 * Returns the Beli detail rows of one transaction for a tenant. The tenant database is found from
 * the email path parameter, the active details for the NoTrx query parameter are read through the
 * Beli DAO, and the rows are mapped to models and sent as a list.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.toModel

suspend fun RoutingContext.getBeliDetails(
    registryService: RegistryService
) {

    val email = call.parameters["email"]!!
    val noTrx = call.request.queryParameters["NoTrx"] // Ambil dari query param, bukan params
    val db = registryService.getTenantDb(email)

    if (db != null) {
        // A missing NoTrx gives an empty list with OK status, not an error; only an unknown tenant
        // gives 404.
        val data = if (noTrx != null) {
            db.beliDao().selectDetailsByNoTrxAktif(noTrx)
        } else {
            emptyList()
        }

        val result: List<BeliDetailModel> = data.map { it.toModel() }
        call.respond(result)
    } else {
        call.respond(HttpStatusCode.NotFound)
    }
}
