/*
 * Responds with every beli head ID from the tenant database found for the email path parameter, or
 * 404 when none is found.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Daftar ID head beli milik tenant. */
suspend fun RoutingContext.respondBeliHeadIds(registryService: RegistryService) {
    // The route must supply an email parameter, since a missing one throws here.
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email) ?: run {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    call.respond(db.beliDao().selectAllHeadIds())
}
