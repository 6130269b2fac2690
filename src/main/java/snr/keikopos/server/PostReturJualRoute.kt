/*
 * Undoes the delete route for the tenant found by the email parameter. In one write transaction it
 * reapplies the stock effect of the return's detail lines, then clears the deleted flag and bumps
 * the row version.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyStockForReturJualUndelete

internal suspend fun RoutingContext.postReturJual(
    registryService: RegistryService,
) {
    val email = call.parameters["email"]!!
    val noTrx = call.parameters["noTrx"]!!
    // An unknown tenant answers 404 and no transaction is opened.
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

    dalamTransaksiTulis(db) {
        val head = db.returJualDao().selectHeadByNoTrx(noTrx) ?: return@dalamTransaksiTulis
        // Only a deleted head is restored, so a repeated call cannot reapply stock, though it
        // still replies success.
        if (head.isDeleted != 1) return@dalamTransaksiTulis // Belum dihapus sebelumnya, abaikan

        val details = db.returJualDao().selectDetailsByNoTrx(noTrx)
        // This feeds max(now, old + 1), keeping the row version strictly rising even if the stored
        // value is ahead of the clock.
        val now = System.currentTimeMillis()

        // Undelete logic: Apply penambahan/pengurangan stok kembali
        applyStockForReturJualUndelete(details, db.stockDao())

        // Restore flags and bump row version
        db.returJualDao().upsertHead(
            head.copy(
                rowVersion = maxOf(now, head.rowVersion + 1),
                isDeleted = 0,
                isSynced = RegistryService.isSyncedMasukHost(email),
            )
        )
    }

    call.response.status(HttpStatusCode.OK)
    call.respond(mapOf("status" to "success"))
}
