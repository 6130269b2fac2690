/*
 * Responds with how many of a tenant's customers match the optional query string, finding the
 * tenant database by the email path parameter.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.customerCount(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val query = call.request.queryParameters["query"] ?: ""
    val db = registryService.getTenantDb(email)
    // An unknown email gets 404 and no count query runs.
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val count = db.customerDao().selectFilteredCount(query)
    call.respond(count)
}
