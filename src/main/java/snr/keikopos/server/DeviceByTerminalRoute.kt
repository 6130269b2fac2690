/*
 * Resolves the tenant database from the email parameter, then responds with the model of the bound
 * device matching the terminal id.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

suspend fun RoutingContext.getDeviceByTerminal(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val terminalId = call.parameters["terminalId"]!!
    // An unknown tenant and an unknown terminal both answer 404, so the caller cannot tell them
    // apart.
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
    val device = db.boundedDeviceDao().selectByTerminalId(terminalId)
    if (device != null) {
        call.respond(device.toModel())
    } else {
        call.respond(HttpStatusCode.NotFound)
    }
}
