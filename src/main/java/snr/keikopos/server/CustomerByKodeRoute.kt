/*
 * Resolves the tenant database for the email parameter, then finds the customer by kode there and
 * responds with its model.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class CustomerByKodeRoute(
    private val registryService: RegistryService
) {
    suspend fun handle(context: RoutingContext) = with(context){
        val email   = call.parameters["email"]!!
        val kode    = call.parameters["kode"]!!
        // An unknown email ends the handler with 404 before any customer query runs.
        val tenant  = registryService.getTenantDb(email) ?: return@with call.respond(HttpStatusCode.NotFound)
        val dao     =  tenant.customerDao()
        dao.selectByKode(kode)
            .let { if (it != null) call.respond(it.toModel()) else call.respond(HttpStatusCode.NotFound) }
    }
}
