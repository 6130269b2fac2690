/*
 * Resolves the tenant database from the email parameter, then looks up the bound device by
 * hardware id, replying with its model, or 404 if either lookup finds nothing.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

suspend fun handleDeviceByHardwareId(
    registryService: RegistryService,
    context: RoutingContext
) {
    // Both parameters are asserted non-null, so a route without them throws instead of responding.
    val email = context.call.parameters["email"]!!
    val hardwareId = context.call.parameters["hardwareId"]!!

    val database = registryService.getTenantDb(email)
    if (database == null) {
        context.call.respond(HttpStatusCode.NotFound)
        return
    }

    val device = database.boundedDeviceDao().selectByHardwareId(hardwareId)
    if (device != null) {
        context.call.respond(device.toModel())
    } else {
        context.call.respond(HttpStatusCode.NotFound)
    }
}
