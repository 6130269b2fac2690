/*
 * Answers whether any bound device in the email's tenant database has the given hardware id, as a
 * boolean body.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.isHardwareIdRegistered(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val hardwareId = call.parameters["hardwareId"]!!
    // An unknown tenant gives 404 rather than false.
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
    val count = db.boundedDeviceDao().countByHardwareId(hardwareId)
    call.respond(count > 0)
}
