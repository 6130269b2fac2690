/*
 * Responds with the tenant's bounded device for deviceId as its model, finding the tenant database
 * by email; a missing tenant or device yields 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

suspend fun RoutingContext.boundedDeviceByDeviceId(registryService: RegistryService) {
    // The route must bind both path parameters, or the !! operator throws.
    val email = call.parameters["email"]!!
    val deviceId = call.parameters["deviceId"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val device = db.boundedDeviceDao().selectByDeviceId(deviceId)
    if (device != null) {
        call.respond(device.toModel())
    } else {
        call.respond(HttpStatusCode.NotFound)
    }
}
