/*
 * Saves a purchase (Beli) for the tenant found by the email path parameter. The body is decoded, a
 * block of version numbers is reserved from the block size, the save callback is built from the
 * block's base, and it is run inside a write transaction. The supplier's balance is then
 * recomputed, and any exception becomes a 500 reply carrying its message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import snr.keikopos.db.jsonData
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.models.BeliTransactionDto

suspend fun RoutingContext.handleBeliTransaction(
    registryService: RegistryService, sisaAwalStore: SisaAwalStore,
) {
    // A missing email throws here, before the try, so it does not get the 500 reply below.
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
        ?: run { call.respond(HttpStatusCode.NotFound); return }
    try {
        val beli = jsonData.decodeFromJsonElement<BeliTransactionDto>(call.receive<JsonObject>())
        // cadangkan blok versi: 1 + 2 per detail + 16
        val beliBlok = 1 + beli.details.size * 2 + 16
        val versiDasar = db.versiBlok(beliBlok)
        val callback = simpanBeliBlock(beli, email, versiDasar, db, sisaAwalStore)
        dalamTransaksiTulis(db, callback)
        // This runs only after the write transaction returns, so it sees the saved purchase.
        db.saldoOtoritatifSupplier(sisaAwalStore, email, beli.head.supplier)
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving Beli: ${e.message}")
    }
}
