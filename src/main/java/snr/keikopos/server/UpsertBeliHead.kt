/*
 * Re-saves an existing Beli head, found by the noTrx path parameter in the tenant database for the
 * email. Either one missing ends the call with 404. Otherwise the head is written back undeleted,
 * with a higher row version and a sync flag from RegistryService.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.upsertBeliHead(registryService: RegistryService) {

    val email = call.parameters["email"]!!

    val noTrx =
        call.parameters["noTrx"]!!

    val db =
        registryService.getTenantDb(email)
            ?: run {
                call.respond(
                    HttpStatusCode.NotFound
                )

                return
            }

    val dao = db.beliDao()

    val head =
        dao.selectHeadByNoTrx(noTrx)
            ?: run {
                call.response.status(
                    HttpStatusCode.NotFound
                )

                call.respond(
                    "Beli head not found: $noTrx"
                )

                return
            }

    // rowVersion always goes up: it takes the current time in milliseconds unless the stored
    // version is already at or past it, e.g. stored 5000 with the clock at 4000 gives 5001.
    val entity = head.copy(

        rowVersion =
            maxOf(
                System.currentTimeMillis(),
                head.rowVersion + 1
            ),

        isDeleted = 0,

        isSynced =
            RegistryService.isSyncedMasukHost(
                email
            )
    )

    dao.upsertHead(entity)

    call.response.status(
        HttpStatusCode.OK
    )

    call.respond(
        mapOf(
            "status" to "success"
        )
    )
}
