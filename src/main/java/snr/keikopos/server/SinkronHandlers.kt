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
import snr.keikopos.db.entities.*
import snr.keikopos.models.GenericResponse
import java.io.File
import java.time.LocalDate

private typealias Rs = RegistryService

@Serializable
data class HasilSinkron(val entity: String, val id: String, val diubah: Long, val data: JsonObject)

private val RoutingContext.email get() = call.parameters["email"]!!
private val RoutingContext.q get() = call.request.queryParameters

private suspend fun RoutingContext.gagal(s: HttpStatusCode, pesan: String) = call.respond(s, GenericResponse(false, pesan))
private suspend fun RoutingContext.ok(pesan: String) = call.respond(GenericResponse(true, pesan))
private suspend fun RoutingContext.tidakAda() = gagal(NotFound, "Tidak ditemukan")
private suspend inline fun RoutingContext.atau400(blok: () -> Unit) =
    try { blok() } catch (e: IllegalArgumentException) { gagal(BadRequest, "${e.message}") }
private suspend fun RoutingContext.badan() = jsonData.parseToJsonElement(call.receiveText().ifBlank { "{}" }).jsonObject
private fun JsonObject.dan(k: String, v: String) = JsonObject(this + (k to JsonPrimitive(v)))

/** Baris sesudah ?since= yang field-nya = tiap parameter lain (selain `lain`); ?offset=&limit=. */
private suspend fun RoutingContext.baca(
    rs: Rs, tabel: String, lain: Set<String> = emptySet(),
    cocok: (JsonObject) -> Boolean = { true }, jawab: (List<JsonObject>) -> JsonElement = ::JsonArray,
) {
    val db = dbTenant(rs) ?: return
    val hasil = jawab(db.semuaBaris(tabel, q["since"]?.toLongOrNull() ?: -1).map { it.data }
        .filter { r -> cocok(r) && q.names().all { it in lain || it in setOf("since", "limit", "offset") || r.teks(it) == q[it] } }
        .drop(q["offset"]?.toIntOrNull() ?: 0).take(q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE))
    if (hasil is JsonNull) tidakAda() else call.respond(hasil)
}

/** Upsert badan (lewat `ubah`); dengan `kunci`: satu baris per nilai kunci. */
private suspend fun RoutingContext.simpanSatu(rs: Rs, tabel: String, vararg kunci: String, ubah: (JsonObject) -> JsonObject = { it }) {
    val db = dbTenant(rs) ?: return
    atau400 {
        val b = ubah(badan())
        val baris = if (kunci.isEmpty()) b else b.dan("id", db.semuaBaris(tabel).firstOrNull { r -> kunci.all { r.data.teks(it) == b.teks(it) } }?.id
            ?: b.teks("id") ?: kunci.joinToString("@") { "${b.teks(it)}" })
        call.respond(db.baris(tabel, db.simpanBaris(tabel, baris))!!)
    }
}

/** Push saja: POST /Batch ke tabel bernama segmen path grupnya. */
private val dorong: (Rs, Route) -> Unit = { rs, r -> r.post("/Batch") { terimaBatch(rs, call.request.path().split('/').dropLast(1).last()) } }
private fun Route.bacaDanDorong(rs: Rs, tabel: String) { get { baca(rs, tabel) }; dorong(rs, this) }
private fun Route.bacaDanSimpan(rs: Rs, tabel: String, jawab: (List<JsonObject>) -> JsonElement = ::JsonArray) {
    get { baca(rs, tabel, jawab = jawab) }
    post { simpanSatu(rs, tabel) }
}

private fun KeikoDatabase.jualTanggal(t: String?) = jualDao().selectAllHeadList().filter { it.tanggal.startsWith(t ?: "${LocalDate.now()}") }

suspend fun PipelineContext<Unit, PipelineCall>.interceptCall(rs: Rs) {
    if (call.requireValidAuth(call.parameters["email"].orEmpty())) return
    call.respond(HttpStatusCode.Unauthorized)
    finish()
}

fun clientLogRoutes(r: Route, rs: Rs) {
    r.post("/ClientLog") {
        isyaratLog.info("ClientLog {} {}: {}", email, call.ipPemanggil(), call.receiveText())
        ok("OK")
    }
}

fun aksiLogTenantRoutes(r: Route, rs: Rs) {
    r.post("/AksiLog") {
        atau400 {
            val b = badan()
            AksiLogStore.catat(email, "${b.teks("aksi")}", b.teks("data") ?: "${b["data"]}")
            ok("OK")
        }
    }
    r.get("/AksiLog") { call.respond(AksiLogStore.daftar(email, cutoffFor(q["maxAgeDays"]?.toLongOrNull() ?: 0))) }
}

fun auditRoutes(r: Route, rs: Rs) {
    r.get("/Audit") {
        val db = dbTenant(rs) ?: return@get
        call.respond(JsonArray(db.daftarTabel().map { t ->
            val b = db.semuaBaris(t)
            buildJsonObject { put("entity", t); put("jumlah", b.size); put("terakhir", b.lastOrNull()?.diubah ?: 0) }
        }))
    }
}

suspend fun RoutingContext.statusGet(rs: Rs) {
    val t = rs.getTenant(email) ?: return tidakAda()
    call.respond(buildJsonObject { put("email", t.email); put("type", t.type); put("expired", t.expired) })
}

suspend fun RoutingContext.changesGet(rs: Rs) {
    val db = dbTenant(rs) ?: return
    call.respond(db.daftarTabel().flatMap { t -> db.semuaBaris(t, q["since"]?.toLongOrNull() ?: 0).map { HasilSinkron(t, it.id, it.diubah, it.data) } }
        .sortedBy { it.diubah }.take(q["limit"]?.toIntOrNull() ?: 500))
}

suspend fun RoutingContext.jejakPushGet(rs: Rs) = baca(rs, "JejakPush", setOf("clientIdPrefix", "entityId"), { r ->
    r.teks("clientId").orEmpty().startsWith(q["clientIdPrefix"].orEmpty()) &&
        q["entityId"].let { it == null || JsonPrimitive(it) in (r["entityIds"] as? JsonArray).orEmpty() }
})

suspend fun RoutingContext.oversellGet(rs: Rs) = baca(rs, "Stock", cocok = { jsonData.decodeFromJsonElement<Stock>(it).qty < 0 })
suspend fun RoutingContext.usersGet(rs: Rs): Unit = call.respond((dbTenant(rs) ?: return).userDao().getAllUsers())
suspend fun RoutingContext.perusahaanGet(rs: Rs) = baca(rs, "Perusahaan") { it.firstOrNull() ?: JsonNull }
suspend fun RoutingContext.perusahaanPost(rs: Rs) = simpanSatu(rs, "Perusahaan", "code")
suspend fun RoutingContext.hakAksesGet(rs: Rs) = baca(rs, "HakAkses")
suspend fun RoutingContext.hakAksesPost(rs: Rs) = simpanSatu(rs, "HakAkses", "branch", "username")

/** keikopos.db bila X-Confirm: yes dan companyCode = kode Perusahaan. */
private suspend fun RoutingContext.fileTenant(rs: Rs): File? {
    val db = dbTenant(rs) ?: return null
    val kode = q["companyCode"]
    when {
        call.request.headers["X-Confirm"] != "yes" -> gagal(HttpStatusCode.Forbidden, "X-Confirm: yes")
        kode.isNullOrBlank() -> gagal(BadRequest, "companyCode wajib")
        kode != db.perusahaanDao().getPerusahaan()?.code -> tidakAda()
        else -> return File(rs.tenantFolder(email), "keikopos.db")
    }
    return null
}

suspend fun RoutingContext.databaseDownloadGet(rs: Rs): Unit = call.respondFile(fileTenant(rs) ?: return)

suspend fun RoutingContext.databaseUploadPost(rs: Rs) {
    val live = fileTenant(rs) ?: return
    val baru = File(live.path + ".baru").apply { writeBytes(call.receive()) }
    if (baru.length() == 0L || runCatching { getDatabaseBuilder(baru.path).build().run { try { tenantInfoDao().selectAll() } finally { close() } } }.isFailure) {
        baru.delete()
        return gagal(BadRequest, "Database integrity check failed")
    }
    rs.closeTenantDb(email)
    baru.renameTo(live)
    ok("OK")
}

suspend fun RoutingContext.syncBatchPost(rs: Rs) = atau400 {
    val n = badan().entries.sumOf { (t, rows) -> rs.save(email, t, rows.jsonArray.map { it.jsonObject }).size.also { kirimPerubahan(email, t) } }
    call.respond(buildJsonObject { put("status", "success"); put("count", n) })
}

suspend fun RoutingContext.dashboardGet(rs: Rs) {
    val db = dbTenant(rs) ?: return
    val jual = db.jualTanggal(null)
    call.respond(buildJsonObject {
        put("barang", db.barangDao().countAll()); put("customer", db.semua<Customer>().size); put("supplier", db.semua<Supplier>().size)
        put("notaHariIni", jual.size); put("totalHariIni", jual.sumOf { it.total })
    })
}

suspend fun RoutingContext.rekananSyncGet(rs: Rs) = baca(rs, "Rekanan")
suspend fun RoutingContext.rekananBatchPost(rs: Rs) = terimaBatch(rs, "Rekanan")

val installRoutes_lambda_4_0_0 = dorong

fun installRoutes_lambda_4_0_2(rs: Rs, r: Route) = r.bacaDanSimpan(rs, "SaldoAkun") { b ->
    JsonObject(b.groupBy { "${it.teks("akunId")}" }.mapValues { (_, v) -> JsonPrimitive(v.sumOf { it.teks("saldo")?.toDoubleOrNull() ?: 0.0 }) })
}

fun installRoutes_lambda_4_0_7(rs: Rs, r: Route) = r.bacaDanSimpan(rs, "SettingToko") { it.firstOrNull() ?: JsonNull }
fun installRoutes_lambda_4_0_8(rs: Rs, r: Route) = r.bacaDanSimpan(rs, "CustomReport")
fun installRoutes_lambda_4_0_15(rs: Rs, r: Route) = r.bacaDanDorong(rs, "StockSnapshot")

/** Tiap nama → Barang terpendek yang memuat semua katanya, atau null. */
fun installRoutes_lambda_4_0_19(rs: Rs, r: Route) = r.post {
    val barang = (dbTenant(rs) ?: return@post).barangDao().selectAllAktif()
    atau400 {
        call.respond(badan()["names"]?.jsonArray.orEmpty().map { n ->
            val kata = n.jsonPrimitive.content.split(' ').filter { it.isNotBlank() }
            barang.filter { b -> kata.isNotEmpty() && kata.all { b.nama.contains(it, true) } }.minByOrNull { it.nama.length }
        })
    }
}

fun installRoutes_lambda_4_0_37(rs: Rs, r: Route) {
    r.get { baca(rs, "Stock") }
    r.post { simpanSatu(rs, "Stock", "kode", "lokasi") }
}

fun installRoutes_lambda_4_0_44(rs: Rs, r: Route) = r.bacaDanDorong(rs, "MopulPrepaid")
fun installRoutes_lambda_4_0_45(rs: Rs, r: Route) = r.bacaDanDorong(rs, "MopulPostpaid")

fun installRoutes_lambda_4_0_46(rs: Rs, r: Route) {
    r.get { baca(rs, "DiskonOverride") }
    r.post { simpanSatu(rs, "DiskonOverride") { it.dan("status", "MENUNGGU") } }
    r.post("/{id}/{aksi}") {
        val status = mapOf("Approve" to "DISETUJUI", "Reject" to "DITOLAK")[call.parameters["aksi"]]
        val ada = (dbTenant(rs) ?: return@post).baris("DiskonOverride", call.parameters["id"]!!)
        if (status == null || ada == null) return@post tidakAda()
        if (ada.teks("status") != "MENUNGGU") return@post gagal(HttpStatusCode.Conflict, "Sudah diputuskan")
        simpanSatu(rs, "DiskonOverride") { JsonObject(ada + it.filterKeys { it == "oleh" }).dan("status", status) }
    }
}

fun installRoutes_lambda_4_0_65(rs: Rs, r: Route) {
    r.get { baca(rs, "Jurnal", setOf("from", "to"), { it.teks("tanggal").orEmpty().filter(Char::isDigit).take(8) in q["from"].orEmpty()..(q["to"] ?: "9") }) }
    r.post { simpanSatu(rs, "Jurnal") }
    r.delete("/{id}") { if ((dbTenant(rs) ?: return@delete).hapusBaris("Jurnal", call.parameters["id"]!!)) ok("OK") else tidakAda() }
}

fun installRoutes_lambda_4_0_73(rs: Rs, r: Route) = r.get {
    call.respond(JsonArray((dbTenant(rs) ?: return@get).jualTanggal(q["tanggal"]).groupBy { it.userId }.map { (u, h) ->
        buildJsonObject { put("userId", u); put("jumlahNota", h.size); put("total", h.sumOf { it.total }) }
    }))
}

val installRoutes_lambda_4_0_48 = dorong
val installRoutes_lambda_4_0_49 = dorong
val installRoutes_lambda_4_0_50 = dorong
val installRoutes_lambda_4_0_51 = dorong
val installRoutes_lambda_4_0_52 = dorong
val installRoutes_lambda_4_0_54 = dorong
val installRoutes_lambda_4_0_55 = dorong
val installRoutes_lambda_4_0_57 = dorong
val installRoutes_lambda_4_0_61 = dorong
val installRoutes_lambda_4_0_62 = dorong
val installRoutes_lambda_4_0_63 = dorong
val installRoutes_lambda_4_0_66 = dorong
val installRoutes_lambda_4_0_67 = dorong
val installRoutes_lambda_4_0_68 = dorong
val installRoutes_lambda_4_0_69 = dorong
val installRoutes_lambda_4_0_70 = dorong
val installRoutes_lambda_4_0_71 = dorong
val installRoutes_lambda_4_0_72 = dorong
val installRoutes_lambda_4_0_74 = dorong
val installRoutes_lambda_4_0_75 = dorong
val installRoutes_lambda_4_0_76 = dorong
val installRoutes_lambda_4_0_77 = dorong
val installRoutes_lambda_4_0_78 = dorong
val installRoutes_lambda_4_0_79 = dorong
val installRoutes_lambda_4_0_80 = dorong
val installRoutes_lambda_4_0_81 = dorong
