/*
 * Soft-deletes a sales return for the tenant found by the email parameter. In one write
 * transaction it reverses the stock effect of the detail lines, then marks the head deleted with a
 * newer row version.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyStockForReturJualDelete

internal suspend fun RoutingContext.deleteReturJual(
    registryService: RegistryService,
) {
    val email = call.parameters["email"]!!
    val noTrx = call.parameters["noTrx"]!!
    // An unknown tenant gets 404 before any write happens.
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

    dalamTransaksiTulis(db) {
        // A missing or already deleted head just ends the block, so the caller still gets the
        // success reply below and stock is never reversed twice.
        val head = db.returJualDao().selectHeadByNoTrx(noTrx) ?: return@dalamTransaksiTulis
        if (head.isDeleted == 1) return@dalamTransaksiTulis // Sudah dihapus, abaikan

        val details = db.returJualDao().selectDetailsByNoTrx(noTrx)
        // The row version becomes max(now, old + 1), so it always grows even when the clock lags:
        // for example, old 2000 and now 1500 give 2001.
        val now = System.currentTimeMillis()

        // Symmetric Inventory Reversal
        applyStockForReturJualDelete(details, db.stockDao())

        // Soft Delete Update
        db.returJualDao().upsertHead(
            head.copy(
                rowVersion = maxOf(now, head.rowVersion + 1),
                isDeleted = 1,
                isSynced = RegistryService.isSyncedMasukHost(email),
            )
        )
    }

    call.response.status(HttpStatusCode.OK)
    call.respond(mapOf("status" to "success"))
}
