/*
 * Responds with the barang row count from the email's tenant database, or 404 when no database is
 * found.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun countAllRoute(
    registryService: RegistryService,
    context: RoutingContext
) {
    // Throws if the route supplies no email parameter.
    val email = context.call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        context.call.respond(HttpStatusCode.NotFound)
    } else {
        val count = db.barangDao().countAll()
        context.call.respond(count)
    }
}
