/*
 * Returns a tenant's sale detail lines for one transaction, finding the tenant database by email
 * and the transaction by NoTrx.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.toModel

suspend fun RoutingContext.handleJualDetail(registryService: RegistryService) {
    // The route must bind an email path parameter, or this throws.
    val email = call.parameters["email"]!!
    val noTrx = call.request.queryParameters["NoTrx"]
    val db = registryService.getTenantDb(email)
    if (db != null) {
        if (noTrx != null) {
            val details = db.jualDao().selectDetailsByNoTrx(noTrx)
            call.respond(details.map { it.toModel() })
        } else {
            // A missing NoTrx gives an empty list with success, not an error.
            call.respond(emptyList<JualDetailModel>())
        }
    } else {
        // No database is registered for this email.
        call.respond(HttpStatusCode.NotFound)
    }
}
