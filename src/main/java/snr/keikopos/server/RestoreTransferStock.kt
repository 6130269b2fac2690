/*
 * Undoes a soft delete of a transfer-stock transaction in the given database. It flags the head
 * and its details live again with one timestamp, upserts them, and passes the restored and deleted
 * detail lists to trTransferStock_AllInOne.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.trTransferStock_AllInOne

internal suspend fun restoreTransferStock(
    database: KeikoDatabase,
    id: String,
    email: String
) {
    val dao = database.transferStockDao()
    val head = dao.selectHeadById(id) ?: return
    // Only a head marked deleted is restored, so calling this twice changes nothing.
    if (head.isDeleted != 1) return
    val details = dao.selectDetailsByNoTrx(head.noTrx)
    val now = System.currentTimeMillis()
    val restoredDetails =
        details.map {
            it.copy(
                updatedAt = now,
                isDeleted = 0,
                isSynced = RegistryService.isSyncedMasukHost(email)
            )
        }
    // These rebuilt deleted copies stand in as the prior state, mirroring the delete route's call
    // with the order swapped.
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
            isDeleted = 0,
            isSynced = RegistryService.isSyncedMasukHost(email)
        )
    dao.upsertHead(entity)
    dao.upsertDetails(restoredDetails)

    val stockDao = database.stockDao()
    trTransferStock_AllInOne(restoredDetails, deletedDetails, stockDao)
}
