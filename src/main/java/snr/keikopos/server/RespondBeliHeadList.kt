package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/**
 * Mengirim daftar head beli milik tenant.
 * Bila jumlah head aktif melebihi 20000, dibalas 413 dengan pesan arsip terlalu besar.
 */
suspend fun RoutingContext.respondBeliHeadList(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email) ?: run {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    val dao = db.beliDao()
    val jumlah = dao.countHeadAktif()
    // The count is checked before the full list is loaded, so an archive above 20000 active heads
    // is never read into memory.
    if (jumlah > BATAS_BARIS_RUTE_ARSIP) {
        // The status is set first so the message body goes out with 413.
        call.response.status(HttpStatusCode.PayloadTooLarge)
        call.respond(pesanArsipTerlaluBesar("Beli", jumlah))
        return
    }
    call.respond(dao.selectAllHeadList().map { it.toModel() })
}
