/*
 * Handles a request to soft-delete a transfer-stock transaction for the tenant named by the email
 * path parameter. Inside dalamTransaksiTulis it marks the head and all of its detail rows as
 * deleted with one timestamp, then upserts them. It then hands the deleted and original detail
 * lists to trTransferStock_AllInOne with the stock DAO. The handler answers 200 whether or not
 * anything changed.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.db.dao.trTransferStock_AllInOne

internal suspend fun RoutingContext.deleteTransferStock(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val id = call.parameters["id"]!!
    // An email without a tenant database gets 404 before any write starts.
    val database = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
    dalamTransaksiTulis(database) {
        val dao = database.transferStockDao()
        // An unknown id leaves the block with no changes, yet 200 is still sent.
        val head = dao.selectHeadById(id) ?: return@dalamTransaksiTulis
        // Only a live head (isDeleted 0) is changed, so a repeated delete writes nothing.
        if (head.isDeleted == 0) {
            val details = dao.selectDetailsByNoTrx(head.noTrx)
            val now = System.currentTimeMillis()
            val deletedDetails =
                details.map {
                    it.copy(
                        updatedAt = now,
                        isDeleted = 1,
                        isSynced = RegistryService.isSyncedMasukHost(email)
                    )
                }
            val entity =
                head.copy(
                    updatedAt = now,
                    isDeleted = 1,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                )
            dao.upsertHead(entity)
            dao.upsertDetails(deletedDetails)

            val stockDao = database.stockDao()
            // The deleted copies go first and the unchanged originals second; restore passes its
            // pair the other way round.
            trTransferStock_AllInOne(deletedDetails, details, stockDao)
        }
    }
    call.respond(HttpStatusCode.OK)
}
