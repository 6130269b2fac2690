/*
 * Builds Ktor handlers for the catalog, variant, unit, multi-price, customer, operating-cost and
 * bound-device endpoints of one tenant. Read handlers use `baca`, which resolves the `{email}`
 * database through `dbTenant` and does nothing more once that has answered 404. Writes go either
 * through `batch` to the shared `terimaBatch` push path, or through `simpanSatu`, which saves one
 * JSON object with `registryService.save` and notifies the tenant's sockets. Soft deletes and
 * revokes use `tandai`, which overwrites fields of the stored row and answers with the row as read
 * back.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.*
import kotlinx.serialization.json.*
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.halaman
import snr.keikopos.db.entities.BarangUnit
import snr.keikopos.db.entities.BarangVarian
import snr.keikopos.db.jsonData
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.db.semua
import snr.keikopos.db.teks

/** Handler baca: database tenant {email} (tenant tak dikenal → 404). */
private fun baca(registryService: RegistryService, blok: suspend RoutingContext.(KeikoDatabase) -> Unit): RoutingHandler =
    { dbTenant(registryService)?.let { blok(it) } }

/** Parameter path atau query; kosong bila tidak ada. */
private fun RoutingContext.p(nama: String) = call.parameters[nama].orEmpty()

/**
 * Answers 404 for null and otherwise serializes the value. `reified` lets `call.respond` see the
 * concrete type.
 */
private suspend inline fun <reified T : Any> RoutingContext.atau404(nilai: T?) =
    if (nilai == null) call.respond(HttpStatusCode.NotFound) else call.respond(nilai)

/** POST satu baris: penyimpanan yang sama dengan terimaBatch; dijawab baris tersimpan. */
private fun simpanSatu(registryService: RegistryService, entitas: String): RoutingHandler = baca(registryService) { db ->
    val email = p("email")
    // The body must be one JSON object, so `.single()` gets exactly one key back. A malformed body
    // or a non-object body raises an IllegalArgumentException (SerializationException is one),
    // which becomes 400 with its message.
    val id = try {
        registryService.save(email, entitas, listOf(jsonData.parseToJsonElement(call.receiveText()).jsonObject)).single()
    } catch (e: IllegalArgumentException) {
        // `return@baca` leaves the handler after the 400 so nothing is notified or read back.
        return@baca call.respond(HttpStatusCode.BadRequest, e.message.orEmpty())
    }
    // Sockets are notified only after `save` has committed.
    kirimPerubahan(email, entitas)
    // The row is read back by the returned key; the `!!` relies on that row having just been
    // committed.
    call.respond(db.baris(entitas, id)!!)
}

/** Menimpa beberapa field baris tersimpan; jawab baris barunya, atau 404 bila tidak ada. */
private suspend fun RoutingContext.tandai(db: KeikoDatabase, nama: String, baris: JsonObject?, vararg isi: Pair<String, Long>) =
    atau404(baris?.let { db.baris(nama, db.simpanBaris(nama, JsonObject(it + isi.map { (k, v) -> k to JsonPrimitive(v) }))) })

/**
 * Every batch endpoint here shares `terimaBatch`, so it gets the same parsing, transaction,
 * JejakPush record and notification.
 */
private fun batch(registryService: RegistryService, entitas: String): RoutingHandler = { terimaBatch(registryService, entitas) }

fun catalogListAllHandler(registryService: RegistryService): RoutingHandler = baca(registryService) { call.respond(it.barangDao().selectAllAktif()) }
/**
 * Alias that returns the same handler as list-all.
 */
fun catalogListHandler(registryService: RegistryService): RoutingHandler = catalogListAllHandler(registryService)
fun catalogByKodeHandler(registryService: RegistryService): RoutingHandler = baca(registryService) { atau404(it.barangDao().selectByKode(p("kode"))) }
fun catalogPageHandler(registryService: RegistryService): RoutingHandler = { katalogHalaman(registryService) }
/**
 * A missing or non-numeric limit becomes 50, and the offset becomes 0. Rows are sorted by kode
 * before `halaman`, so repeated requests page through the same order.
 */
fun catalogPagedHandler(registryService: RegistryService): RoutingHandler = baca(registryService) { db ->
    val limit = p("limit").toLongOrNull() ?: 50
    call.respond(db.barangDao().selectFiltered(p("query")).sortedBy { it.kode }.halaman(limit, p("offset").toLongOrNull() ?: 0))
}
fun catalogFilteredHandler(registryService: RegistryService): RoutingHandler = baca(registryService) { call.respond(it.barangDao().selectFiltered(p("query"))) }
fun catalogCountHandler(registryService: RegistryService): RoutingHandler = { filteredCountRoute(registryService, this) }
fun catalogTotalCountHandler(registryService: RegistryService): RoutingHandler = { countAllRoute(registryService, this) }
/**
 * Alias that returns the same handler as by-kode.
 */
fun catalogKodeHandler(registryService: RegistryService): RoutingHandler = catalogByKodeHandler(registryService)
fun catalogCreateHandler(registryService: RegistryService): RoutingHandler = simpanSatu(registryService, "Barang")
fun catalogBatchHandler(registryService: RegistryService): RoutingHandler = batch(registryService, "Barang")
/**
 * Soft delete: the row stays and gets isDeleted = 1 and rowVersion = db.versiBlok(1). An unknown
 * id answers 404.
 */
fun catalogDeleteHandler(registryService: RegistryService): RoutingHandler = baca(registryService) { db ->
    tandai(db, "Barang", db.baris("Barang", p("id")), "isDeleted" to 1L, "rowVersion" to db.versiBlok(1))
}
/**
 * Wraps the single kode in a one-element list for the DAO and always answers with a list.
 */
fun barangKodeHandler(registryService: RegistryService): RoutingHandler = baca(registryService) { call.respond(it.barangVarianDao().selectByKodeList(listOf(p("kode")))) }
/**
 * Scans every variant and answers with the first exact barcode match, or 404 when none matches.
 */
fun barangBarcodeHandler(registryService: RegistryService): RoutingHandler = baca(registryService) { atau404(it.semua<BarangVarian>().firstOrNull { v -> v.barcode == p("barcode") }) }
fun barangCreateHandler(registryService: RegistryService): RoutingHandler = simpanSatu(registryService, "BarangVarian")
fun barangBatchHandler(registryService: RegistryService): RoutingHandler = batch(registryService, "BarangVarian")
/**
 * Reads raw BarangMultiPrice rows and answers with the data objects whose "kode" text equals the
 * path kode.
 */
fun barangBatchKodeHandler(registryService: RegistryService): RoutingHandler = baca(registryService) { db ->
    call.respond(db.semuaBaris("BarangMultiPrice").map { it.data }.filter { it.teks("kode") == p("kode") })
}
fun barangBatchCreateHandler(registryService: RegistryService): RoutingHandler = batch(registryService, "BarangMultiPrice")
fun byKodeHandler(registryService: RegistryService): RoutingHandler = baca(registryService) { call.respond(it.barangUnitDao().selectByKodeList(listOf(p("kode")))) }
/**
 * Unlike the variant barcode lookup, this returns every matching unit and answers an empty list
 * rather than 404.
 */
fun byBarcodeHandler(registryService: RegistryService): RoutingHandler = baca(registryService) { call.respond(it.semua<BarangUnit>().filter { u -> u.barcode == p("barcode") }) }
fun byKodeBatchHandler(registryService: RegistryService): RoutingHandler = batch(registryService, "BarangUnit")

/**
 * Paths here are relative to the `route` passed in.
 */
fun customerRoutes(registryService: RegistryService, route: Route) = with(route) {
    get("/Kode/{kode}") { CustomerByKodeRoute(registryService).handle(this) }
    get("/Count") { customerCount(registryService) }
    get("/Paged") { customerPage(registryService) }
    get("/Exists/{id}", baca(registryService) { call.respond(CustomerIdExists(it)(p("id"))) })
    post("/Batch", batch(registryService, "Customer"))
}

fun biayaOperasionalRoutes(registryService: RegistryService, route: Route) = with(route) {
    // Restore is handled entirely by `biayaOperasionalUpsert`.
    post("/{id}/Restore") { biayaOperasionalUpsert(registryService) }
    post("/Batch", batch(registryService, "BiayaOperasional"))
}

/**
 * The Group endpoint treats an empty scope or branch parameter as "any": a device matches when
 * each parameter is empty or equals its field.
 */
fun boundedDeviceRoutes(registryService: RegistryService, route: Route) = with(route) {
    get("/Device/{deviceId}") { boundedDeviceByDeviceId(registryService) }
    get("/CountActive") { countActiveDevices(registryService) }
    get("/Terminal/{terminalId}") { getDeviceByTerminal(registryService) }
    get("/Hardware/{hardwareId}") { handleDeviceByHardwareId(registryService, this) }
    get("/Hardware/{hardwareId}/Registered") { isHardwareIdRegistered(registryService) }
    get("/Group", baca(registryService) { db ->
        call.respond(db.boundedDeviceDao().selectAll().filter { p("scope") in listOf("", it.scope) && p("branch") in listOf("", it.branch) })
    })
    // Revoke takes the first raw row whose deviceId matches and sets isActive to 0. It answers
    // with the updated row, or 404 when no row matches. Unlike catalog delete, it leaves
    // rowVersion unchanged.
    post("/Revoke/{deviceId}", baca(registryService) { db ->
        tandai(db, "BoundedDevice", db.semuaBaris("BoundedDevice").map { it.data }.firstOrNull { it.teks("deviceId") == p("deviceId") }, "isActive" to 0L)
    })
    post("/Batch", batch(registryService, "BoundedDevice"))
}
