/*
 * Responds with the filtered barang count from the email's tenant database, or 404 when no
 * database is found.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun filteredCountRoute(
    registryService: RegistryService,
    context: RoutingContext
) {
    val email = context.call.parameters["email"]!!
    // A missing query parameter falls back to an empty string instead of failing the request.
    val query = context.call.request.queryParameters["query"] ?: ""
    val db = registryService.getTenantDb(email)
    if (db == null) {
        context.call.respond(HttpStatusCode.NotFound)
    } else {
        val count = db.barangDao().selectFilteredCount(query)
        context.call.respond(count)
    }
}
