/*
 * Returns one page of a tenant's customers filtered by the optional query, found by email, and
 * responds with them as model objects.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

suspend fun RoutingContext.customerPage(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val query = call.request.queryParameters["query"] ?: ""
    // A missing or non-numeric value falls back to the default, so limit=abc gives 50 and an
    // absent offset gives 0.
    val limit = call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L
    val offset = call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L
    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val customers = db.customerDao().selectFilteredPaged(query, limit, offset)
    // Each DAO row is converted with toModel before being sent.
    call.respond(customers.map { it.toModel() })
}
