/*
 * Serves tenant-scoped Ktor routes through a few generic helpers that read and write JSON rows of
 * named tables in the database returned by dbTenant. Reads go through baca: it keeps rows changed
 * after ?since=, requires every other query parameter to equal the row field of the same name,
 * then pages the result. Writes go through simpanSatu: it upserts the request body, and when key
 * fields are given it reuses the id of an existing row with the same key values. Push-only tables
 * get the dorong lambda, which registers POST /Batch and takes the table name from the path.
 * Handlers stop as soon as dbTenant yields null, and atau400 turns IllegalArgumentException from
 * body parsing into a 400 response.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.http.HttpStatusCode.Companion.BadRequest
import io.ktor.http.HttpStatusCode.Companion.NotFound
import io.ktor.server.application.PipelineCall
import io.ktor.server.application.call
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*
import snr.keikopos.db.*
import snr.keikopos.db.dao.halaman
import snr.keikopos.db.entities.*
import snr.keikopos.models.GenericResponse
import java.io.File
import java.time.LocalDate

/**
 * One entry of the /changes feed: source table, row id, the row's diubah stamp and its data.
 */
@Serializable
data class HasilSinkron(val entity: String, val id: String, val diubah: Long, val data: JsonObject)

/**
 * Every route using these helpers needs an {email} path parameter, or the !! throws.
 */
private val RoutingContext.email get() = call.parameters["email"]!!
private val RoutingContext.q get() = call.request.queryParameters

private suspend fun RoutingContext.gagal(s: HttpStatusCode, pesan: String) = call.respond(s, GenericResponse(false, pesan))
private suspend fun RoutingContext.ok(pesan: String) = call.respond(GenericResponse(true, pesan))
private suspend fun RoutingContext.tidakAda() = gagal(NotFound, "Tidak ditemukan")
/**
 * Inline, so the non-suspend block may still call suspend functions such as call.respond. Only
 * IllegalArgumentException becomes a 400 carrying its message; this includes kotlinx
 * SerializationException and failed jsonObject casts. Other exceptions propagate.
 */
private suspend inline fun RoutingContext.atau400(blok: () -> Unit) =
    try { blok() } catch (e: IllegalArgumentException) { gagal(BadRequest, "${e.message}") }
/**
 * A blank body is read as {}. A body that is JSON but not an object throws
 * IllegalArgumentException.
 */
private suspend fun RoutingContext.badan() = jsonData.parseToJsonElement(call.receiveText().ifBlank { "{}" }).jsonObject
/**
 * Returns a new object with k set to the string v, replacing any existing k.
 */
private fun JsonObject.dan(k: String, v: String) = JsonObject(this + (k to JsonPrimitive(v)))

/** Baris sesudah ?since= yang field-nya = tiap parameter lain (selain `lain`); ?offset=&limit=. */
private suspend fun RoutingContext.baca(
    registryService: RegistryService, tabel: String, lain: Set<String> = emptySet(),
    cocok: (JsonObject) -> Boolean = { true }, jawab: (List<JsonObject>) -> JsonElement = ::JsonArray,
) {
    val db = dbTenant(registryService) ?: return
    // since defaults to -1, so every row qualifies. Any parameter that is not in lain and is not
    // since, limit or offset must equal the row's text value; for example ?kode=A keeps only rows
    // whose kode is "A". After cocok and this filter, the rows are paged (limit unbounded by
    // default, offset 0), and jawab shapes the page.
    val hasil = jawab(db.semuaBaris(tabel, q["since"]?.toLongOrNull() ?: -1).map { it.data }
        .filter { r -> cocok(r) && q.names().all { it in lain || it in setOf("since", "limit", "offset") || r.teks(it) == q[it] } }
        .halaman(q["limit"]?.toLongOrNull() ?: Long.MAX_VALUE, q["offset"]?.toLongOrNull() ?: 0))
    // jawab returns JsonNull to mean absent, as in perusahaanGet, and this becomes a 404.
    if (hasil is JsonNull) tidakAda() else call.respond(hasil)
}

/** Upsert badan (lewat `ubah`); dengan `kunci`: satu baris per nilai kunci. */
private suspend fun RoutingContext.simpanSatu(registryService: RegistryService, tabel: String, vararg kunci: String, ubah: (JsonObject) -> JsonObject = { it }) {
    val db = dbTenant(registryService) ?: return
    atau400 {
        // ubah runs before the key lookup, so fields it adds or overrides take part in matching.
        val b = ubah(badan())
        // With no key fields the body is stored as is. Otherwise id comes from the first existing
        // row whose key fields all equal the body's, then from the body's own id, then from the
        // key values joined with @. For example, keys branch and username with B1 and u give
        // "B1@u"; a missing key value appears as null in that string.
        val baris = if (kunci.isEmpty()) b else b.dan("id", db.semuaBaris(tabel).firstOrNull { r -> kunci.all { r.data.teks(it) == b.teks(it) } }?.id
            ?: b.teks("id") ?: kunci.joinToString("@") { "${b.teks(it)}" })
        // The value returned by simpanBaris is used as the id to read back, so the response is the
        // stored row.
        call.respond(db.baris(tabel, db.simpanBaris(tabel, baris))!!)
    }
}

/** Push saja: POST /Batch ke tabel bernama segmen path grupnya. */
private val dorong: (RegistryService, Route) -> Unit = { registryService, r -> r.post("/Batch") { terimaBatch(registryService, call.request.path().split('/').dropLast(1).last()) } }
/**
 * GET returns the whole table through baca's defaults, and POST /Batch pushes rows.
 */
private fun Route.bacaDanDorong(registryService: RegistryService, tabel: String) { get { baca(registryService, tabel) }; dorong(registryService, this) }
/**
 * GET goes through jawab; POST upserts the body without key fields, so rows are matched only by
 * their own id.
 */
private fun Route.bacaDanSimpan(registryService: RegistryService, tabel: String, jawab: (List<JsonObject>) -> JsonElement = ::JsonArray) {
    get { baca(registryService, tabel, jawab = jawab) }
    post { simpanSatu(registryService, tabel) }
}

/**
 * Prefix match on tanggal: it defaults to today's yyyy-MM-dd, so timestamps later in the day still
 * match, and a yyyy-MM prefix would cover a whole month.
 */
private fun KeikoDatabase.jualTanggal(t: String?) = jualDao().selectAllHeadList().filter { it.tanggal.startsWith(t ?: "${LocalDate.now()}") }

suspend fun PipelineContext<Unit, PipelineCall>.interceptCall(registryService: RegistryService) {
    // Authorizes against the email path parameter, or an empty string if it is absent.
    if (call.requireValidAuth(call.parameters["email"].orEmpty())) return
    call.respond(HttpStatusCode.Unauthorized)
    // finish stops the pipeline, so the route handler does not run after the 401.
    finish()
}

fun clientLogRoutes(r: Route, registryService: RegistryService) {
    r.post("/ClientLog") {
        // The raw body is logged together with the email and caller address, and the reply is
        // always OK.
        isyaratLog.info("ClientLog {} {}: {}", email, call.ipPemanggil(), call.receiveText())
        ok("OK")
    }
}

fun aksiLogTenantRoutes(r: Route, registryService: RegistryService) {
    r.post("/AksiLog") {
        atau400 {
            val b = badan()
            // When teks gives null, the element's JSON text is stored instead, so a missing data
            // field is recorded as null.
            AksiLogStore.catat(email, "${b.teks("aksi")}", b.teks("data") ?: "${b["data"]}")
            ok("OK")
        }
    }
    r.get("/AksiLog") { call.respond(AksiLogStore.daftar(email, cutoffFor(q["maxAgeDays"]?.toLongOrNull() ?: 0))) }
}

fun auditRoutes(r: Route, registryService: RegistryService) {
    r.get("/Audit") {
        val db = dbTenant(registryService) ?: return@get
        call.respond(JsonArray(db.daftarTabel().map { t ->
            val b = db.semuaBaris(t)
            // terakhir is the diubah of the last row in semuaBaris order, or 0 for an empty table.
            buildJsonObject { put("entity", t); put("jumlah", b.size); put("terakhir", b.lastOrNull()?.diubah ?: 0) }
        }))
    }
}

suspend fun RoutingContext.statusGet(registryService: RegistryService) {
    // Reads the tenant record from the registry rather than the tenant database, and answers 404
    // for an unknown email.
    val t = registryService.getTenant(email) ?: return tidakAda()
    call.respond(buildJsonObject { put("email", t.email); put("type", t.type); put("expired", t.expired) })
}

suspend fun RoutingContext.changesGet(registryService: RegistryService) {
    val db = dbTenant(registryService) ?: return
    // Rows of every table are merged and sorted oldest diubah first, then cut to limit (500 by
    // default). since defaults to 0 here, not -1 as in baca.
    call.respond(db.daftarTabel().flatMap { t -> db.semuaBaris(t, q["since"]?.toLongOrNull() ?: 0).map { HasilSinkron(t, it.id, it.diubah, it.data) } }
        .sortedBy { it.diubah }.take(q["limit"]?.toIntOrNull() ?: 500))
}

/**
 * clientIdPrefix and entityId are excluded from exact matching and handled here. An empty prefix
 * matches every clientId. When entityId is given, it must be one of the string elements of
 * entityIds; a row without that array matches no entityId.
 */
suspend fun RoutingContext.jejakPushGet(registryService: RegistryService) = baca(registryService, "JejakPush", setOf("clientIdPrefix", "entityId"), { r ->
    r.teks("clientId").orEmpty().startsWith(q["clientIdPrefix"].orEmpty()) &&
        q["entityId"].let { it == null || JsonPrimitive(it) in (r["entityIds"] as? JsonArray).orEmpty() }
})

/**
 * Each Stock row is decoded as Stock, and only rows with negative qty are kept.
 */
suspend fun RoutingContext.oversellGet(registryService: RegistryService) = baca(registryService, "Stock", cocok = { jsonData.decodeFromJsonElement<Stock>(it).qty < 0 })
suspend fun RoutingContext.usersGet(registryService: RegistryService): Unit = call.respond((dbTenant(registryService) ?: return).userDao().getAllUsers())
suspend fun RoutingContext.perusahaanGet(registryService: RegistryService) = baca(registryService, "Perusahaan") { it.firstOrNull() ?: JsonNull }
/**
 * Keyed by code, so each company code maps to a single row.
 */
suspend fun RoutingContext.perusahaanPost(registryService: RegistryService) = simpanSatu(registryService, "Perusahaan", "code")
suspend fun RoutingContext.hakAksesGet(registryService: RegistryService) = baca(registryService, "HakAkses")
/**
 * Keyed by branch and username, so there is one access row per user per branch.
 */
suspend fun RoutingContext.hakAksesPost(registryService: RegistryService) = simpanSatu(registryService, "HakAkses", "branch", "username")

/** keikopos.db bila X-Confirm: yes dan companyCode = kode Perusahaan. */
private suspend fun RoutingContext.fileTenant(registryService: RegistryService): File? {
    val db = dbTenant(registryService) ?: return null
    val kode = q["companyCode"]
    when {
        // Checks run in order: the header (403), then a nonblank companyCode (400), then a match
        // with the stored company code (404). Each failure has already responded when null is
        // returned.
        call.request.headers["X-Confirm"] != "yes" -> gagal(HttpStatusCode.Forbidden, "X-Confirm: yes")
        kode.isNullOrBlank() -> gagal(BadRequest, "companyCode wajib")
        kode != db.perusahaanDao().getPerusahaan()?.teks("code") -> tidakAda()
        else -> return File(registryService.tenantFolder(email), "keikopos.db")
    }
    return null
}

suspend fun RoutingContext.databaseDownloadGet(registryService: RegistryService): Unit = call.respondFile(fileTenant(registryService) ?: return)

suspend fun RoutingContext.databaseUploadPost(registryService: RegistryService) {
    val live = fileTenant(registryService) ?: return
    // The upload goes into a sibling .baru file first, so the live database stays untouched until
    // the check passes.
    val baru = File(live.path + ".baru").apply { writeBytes(call.receive()) }
    // Any exception from the integrity check counts as failure; the temp file is removed and the
    // live file is kept.
    if (runCatching { periksaIntegritas(baru) }.isFailure) {
        baru.delete()
        return gagal(BadRequest, "Database integrity check failed")
    }
    // The tenant's database is closed before the new file is renamed over the live one.
    registryService.closeTenantDb(email)
    baru.renameTo(live)
    ok("OK")
}

suspend fun RoutingContext.syncBatchPost(registryService: RegistryService) = atau400 {
    // The body maps table names to row arrays, e.g. {"Jenis":[{..}],"Lokasi":[{..},{..}]}. Each
    // table is saved and announced through kirimPerubahan in turn, and count sums the sizes of the
    // lists save returns. A value that is not an array throws and becomes a 400, but tables saved
    // before it stay saved.
    val n = badan().entries.sumOf { (t, rows) -> registryService.save(email, t, rows.jsonArray.map { it.jsonObject }).size.also { kirimPerubahan(email, t) } }
    call.respond(buildJsonObject { put("status", "success"); put("count", n) })
}

suspend fun RoutingContext.dashboardGet(registryService: RegistryService) {
    val db = dbTenant(registryService) ?: return
    val jual = db.jualTanggal(null)
    call.respond(buildJsonObject {
        // Items are counted by the DAO, while customers and suppliers are counted by loading every
        // row.
        put("barang", db.barangDao().countAll()); put("customer", db.semua<Customer>().size); put("supplier", db.semua<Supplier>().size)
        put("notaHariIni", jual.size); put("totalHariIni", jual.sumOf { it.total })
    })
}

suspend fun RoutingContext.rekananSyncGet(registryService: RegistryService) = baca(registryService, "Rekanan")
suspend fun RoutingContext.rekananBatchPost(registryService: RegistryService) = terimaBatch(registryService, "Rekanan")

/**
 * entityRoutes and the vals from userRoutes on are all the same dorong lambda. Each group gets
 * only POST /Batch, and the table name is the path segment before /Batch, so .../Stock/Batch
 * writes to Stock.
 */
val entityRoutes = dorong

/**
 * GET sums saldo per akunId: rows (A,10), (A,5), (B,2) give {"A":15.0,"B":2.0}. A non-numeric
 * saldo counts as 0, and rows without akunId group under null.
 */
fun saldoAkunRoutes(registryService: RegistryService, r: Route) = r.bacaDanSimpan(registryService, "SaldoAkun") { b ->
    JsonObject(b.groupBy { "${it.teks("akunId")}" }.mapValues { (_, v) -> JsonPrimitive(v.sumOf { it.teks("saldo")?.toDoubleOrNull() ?: 0.0 }) })
}

/**
 * Only the first row is returned, or 404 when the table is empty.
 */
fun settingTokoRoutes(registryService: RegistryService, r: Route) = r.bacaDanSimpan(registryService, "SettingToko") { it.firstOrNull() ?: JsonNull }
fun customReportRoutes(registryService: RegistryService, r: Route) = r.bacaDanSimpan(registryService, "CustomReport")
fun stockSnapshotRoutes(registryService: RegistryService, r: Route) = r.bacaDanDorong(registryService, "StockSnapshot")

/** Tiap nama → Barang terpendek yang memuat semua katanya, atau null. */
fun ocrResolverRoutes(registryService: RegistryService, r: Route) = r.post {
    // Active items are loaded before the body is parsed.
    val barang = (dbTenant(registryService) ?: return@post).barangDao().selectAllAktif()
    atau400 {
        call.respond(badan()["names"]?.jsonArray.orEmpty().map { n ->
            val kata = n.jsonPrimitive.content.split(' ').filter { it.isNotBlank() }
            // Words are matched case-insensitively. For "kopi susu", an item named Kopi Susu beats
            // Kopi Susu Gula Aren because the shortest matching name wins. A name with no words
            // yields null, and results keep the order of the input names.
            barang.filter { b -> kata.isNotEmpty() && kata.all { b.nama.contains(it, true) } }.minByOrNull { it.nama.length }
        })
    }
}

fun stockRepairRoutes(registryService: RegistryService, r: Route) {
    r.get { baca(registryService, "Stock") }
    // Keyed by kode and lokasi, so there is one stock row per item per location.
    r.post { simpanSatu(registryService, "Stock", "kode", "lokasi") }
}

fun mopulPrepaidRoutes(registryService: RegistryService, r: Route) = r.bacaDanDorong(registryService, "MopulPrepaid")
fun mopulPostpaidRoutes(registryService: RegistryService, r: Route) = r.bacaDanDorong(registryService, "MopulPostpaid")

fun diskonOverrideRoutes(registryService: RegistryService, r: Route) {
    r.get { baca(registryService, "DiskonOverride") }
    // The status of a new override is always forced to MENUNGGU, whatever the client sent.
    r.post { simpanSatu(registryService, "DiskonOverride") { it.dan("status", "MENUNGGU") } }
    r.post("/{id}/{aksi}") {
        // Only the exact values Approve and Reject are accepted; anything else answers 404.
        val status = mapOf("Approve" to "DISETUJUI", "Reject" to "DITOLAK")[call.parameters["aksi"]]
        val ada = (dbTenant(registryService) ?: return@post).baris("DiskonOverride", call.parameters["id"]!!)
        if (status == null || ada == null) return@post tidakAda()
        // Only a pending override can be decided; a second decision answers 409.
        if (ada.teks("status") != "MENUNGGU") return@post gagal(HttpStatusCode.Conflict, "Sudah diputuskan")
        // Apart from oleh, the request body is ignored: the stored row is rewritten with the new
        // status.
        simpanSatu(registryService, "DiskonOverride") { JsonObject(ada + it.filterKeys { it == "oleh" }).dan("status", status) }
    }
}

fun jurnalRoutes(registryService: RegistryService, r: Route) {
    // Digits of tanggal are cut to 8, so yyyy-MM-dd becomes yyyyMMdd, and compared as strings with
    // from..to. Bounds must therefore use that 8-digit form. The defaults "" and "9" leave the
    // range open.
    r.get { baca(registryService, "Jurnal", setOf("from", "to"), { it.teks("tanggal").orEmpty().filter(Char::isDigit).take(8) in q["from"].orEmpty()..(q["to"] ?: "9") }) }
    r.post { simpanSatu(registryService, "Jurnal") }
    // hapusBaris reporting false becomes a 404.
    r.delete("/{id}") { if ((dbTenant(registryService) ?: return@delete).hapusBaris("Jurnal", call.parameters["id"]!!)) ok("OK") else tidakAda() }
}

fun salesDailyUserRoutes(registryService: RegistryService, r: Route) = r.get {
    // Sales for tanggal (today by default) grouped by userId, giving note count and total per
    // user.
    call.respond(JsonArray((dbTenant(registryService) ?: return@get).jualTanggal(q["tanggal"]).groupBy { it.userId }.map { (u, h) ->
        buildJsonObject { put("userId", u); put("jumlahNota", h.size); put("total", h.sumOf { it.total }) }
    }))
}

/**
 * These share the one dorong lambda, so the table each writes depends on where it is mounted, not
 * on the val name.
 */
val userRoutes = dorong
val biayaRoutes = dorong
val jenisRoutes = dorong
val lokasiRoutes = dorong
val edcRoutes = dorong
val stockRoutes = dorong
val stockUseRoutes = dorong
val returBeliRoutes = dorong
val pecahStockRoutes = dorong
val stockOpnameRoutes = dorong
val barangStokRoutes = dorong
val akunRoutes = dorong
val akunCategoryRoutes = dorong
val akunGroupRoutes = dorong
val akunHeaderRoutes = dorong
val connectedAccountRoutes = dorong
val kasKeluarRoutes = dorong
val kasMasukRoutes = dorong
val billOfMaterialsRoutes = dorong
val productionOrderRoutes = dorong
val productionMaterialUseRoutes = dorong
val productionResultRoutes = dorong
val productionPaymentRoutes = dorong
val productionReturnRoutes = dorong
val productionOverheadCostRoutes = dorong
val productionPlanRoutes = dorong
