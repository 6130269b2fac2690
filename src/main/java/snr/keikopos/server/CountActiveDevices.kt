/*
 * Responds with the number of active bounded devices in the tenant database found by email, or 404
 * when no tenant database exists.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.countActiveDevices(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val count = db.boundedDeviceDao().countActive()
    call.respond(count)
}
