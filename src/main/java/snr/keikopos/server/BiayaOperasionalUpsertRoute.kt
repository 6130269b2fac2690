/*
 * Restores a soft-deleted BiayaOperasional row for the tenant named by the email parameter,
 * answering 404 when the tenant database or the row is missing.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.biayaOperasionalUpsert(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val id = call.parameters["id"]!!

    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

    val ada = db.biayaOperasionalDao().selectById(id)
    if (ada == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond("BiayaOperasional tidak ada: $id")
        return
    }
    // A soft-deleted row is restored with a newer row version.
    if (ada.isDeleted != 0) {
        // The new rowVersion exceeds the old one even when the clock lags: old 5000 with clock
        // 4000 gives 5001.
        db.biayaOperasionalDao().upsert(
            ada.copy(
                rowVersion = maxOf(System.currentTimeMillis(), ada.rowVersion + 1),
                isDeleted = 0,
                synced = RegistryService.isSyncedMasukHost(email),
            )
        )
    }
    // A row that is not soft-deleted is left untouched yet still gets this success reply.
    call.response.status(HttpStatusCode.OK)
    call.respond(mapOf("status" to "success"))
}
