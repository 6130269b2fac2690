/*
 * Links tenant writes to change notifications: each /events WebSocket joins a per-email set, and
 * `kirimPerubahan` sends {"entity": name} to every socket of that email. `terimaBatch` is the
 * shared push handler. It parses a JSON array, saves it through RegistryService.save in one
 * transaction, and records a JejakPush row whenever the tenant exists. It then notifies and
 * answers with a count, or answers with an error status. The file also holds the tenant lookup,
 * the rate-limit guard, and per-entity factories that only fix the table name.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.jsonData
import snr.keikopos.models.GenericResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Socket /events yang terbuka, per email tenant. */
private val soketTenant = ConcurrentHashMap<String, MutableSet<DefaultWebSocketServerSession>>()

/** Menyimpan socket di himpunan tenant sampai ditutup. */
suspend fun DefaultWebSocketServerSession.eventsSocket() {
    // The `!!` assumes the route has `{email}`. The set is concurrent because sends iterate over
    // it while sockets join and leave.
    val daftar = soketTenant.getOrPut(call.parameters["email"]!!) { ConcurrentHashMap.newKeySet() }
    daftar += this
    try {
        // Incoming frames are ignored; the loop ends when the socket closes.
        for (frame in incoming) Unit
    } finally {
        // Runs on close or cancellation. The emptied set stays in the map.
        daftar -= this
    }
}

suspend fun kirimPerubahan(email: String, entitas: String) {
    // For example, "Barang" produces {"entity":"Barang"}.
    val pesan = buildJsonObject { put("entity", entitas) }.toString()
    // A failed send to one socket is ignored, so the remaining sockets still get the message.
    soketTenant[email]?.forEach { runCatching { it.outgoing.send(Frame.Text(pesan)) } }
}

/**
 * Push generik: daftar baris JSON digabung ke tabel `entitas`, satu baris JejakPush ditulis
 * (berhasil atau gagal), lalu socket /events tenant diberi tahu.
 */
suspend fun RoutingContext.terimaBatch(registryService: RegistryService, entitas: String) {
    val email = call.parameters["email"]!!
    // An unknown tenant answers 404 and records no JejakPush.
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
    val hasil = runCatching {
        // The table name is checked before the body is read; a failure here is recorded as a
        // failed push.
        snr.keikopos.db.periksaNamaTabel(entitas)
        // The body must be a JSON array of objects. Anything else throws and is answered with 400.
        val rows = jsonData.parseToJsonElement(call.receiveText()).jsonArray.map { it.jsonObject }
        registryService.save(email, entitas, rows)
    }
    // Written straight to the tenant database, outside the save transaction, for both success and
    // failure, so a rolled-back batch still leaves its record.
    db.simpanBaris("JejakPush", buildJsonObject {
        put("id", UUID.randomUUID().toString())
        // Empty when the client sends no X-Client-Id header.
        put("clientId", call.request.headers["X-Client-Id"] ?: "")
        put("jenis", entitas)
        // On failure the id list is empty and `jumlah` is 0.
        put("entityIds", JsonArray(hasil.getOrDefault(emptyList()).map { JsonPrimitive(it) }))
        put("jumlah", hasil.getOrNull()?.size ?: 0)
        put("sukses", hasil.isSuccess)
        put("pesan", hasil.exceptionOrNull()?.message ?: "")
        put("waktu", System.currentTimeMillis())
    })
    hasil.onSuccess { ids ->
        kirimPerubahan(email, entitas)
        call.respond(buildJsonObject { put("status", "success"); put("count", ids.size) })
    }.onFailure { e ->
        val status = if (e is IllegalArgumentException || e is SerializationException) HttpStatusCode.BadRequest
        else HttpStatusCode.InternalServerError
        call.respond(status, buildJsonObject { put("status", "error"); put("message", e.message ?: "") })
    }
}

/** Database tenant dari path `{email}`; tenant tak dikenal dijawab 404 dan null. */
suspend fun RoutingContext.dbTenant(registryService: RegistryService): KeikoDatabase? =
    registryService.getTenantDb(call.parameters["email"]!!) ?: run { call.respond(HttpStatusCode.NotFound); null }

/** Benar (dan 429 sudah dijawab) bila pemanggil melewati batas laju rute ini. */
suspend fun RoutingContext.dibatasi(rateLimiter: RateLimiter, rute: String): Boolean {
    if (rateLimiter.izinkan("$rute|${call.ipPemanggil()}")) return false
    call.respond(HttpStatusCode.TooManyRequests, GenericResponse(false, "Terlalu banyak permintaan, coba lagi nanti"))
    return true
}

/**
 * These factories differ only in the table name passed to `terimaBatch`.
 */
fun expedisiBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "Expedisi") }
fun orderRestoranBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "OrderRestoran") }
fun orderItemNoteBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "OrderItemNote") }
fun restoCartBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "RestoCart") }
fun reservasiBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "Reservasi") }
fun labelQueueBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "LabelQueue") }
fun karyawanBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "Karyawan") }
fun gajiHeadBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "GajiHead") }
fun gajiDetailBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "GajiDetail") }
fun gajiBayarBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "GajiBayar") }
fun kasBonKaryawanBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "KasBonKaryawan") }
fun uangMukaSupplierBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "UangMukaSupplier") }
fun bilyetGiroBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "BilyetGiro") }
fun hutangExpedisiBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "HutangExpedisi") }
fun deviceCustomerBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "DeviceCustomer") }
fun barangFarmasiBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "BarangFarmasi") }
fun resepHeadBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "ResepHead") }
fun resepDetailBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "ResepDetail") }
fun batchStockBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "BatchStock") }
fun sipnapRecordBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "SipnapRecord") }
fun serviceTicketBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "ServiceTicket") }
fun ticketItemBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "TicketItem") }
fun diagnostikChecklistBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "DiagnostikChecklist") }
fun mekanikBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "Mekanik") }
fun warrantyBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "Warranty") }
fun jualOrderHeadBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "JualOrderHead") }
fun jualOrderDetailBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "JualOrderDetail") }
fun customerTypeBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "CustomerType") }
fun barangHargaCustomerBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "BarangHargaCustomer") }
fun supplierBatchHandler(registryService: RegistryService): RoutingHandler = { terimaBatch(registryService, "Supplier") }
