/*
 * Stores purchase (Beli) and sale (Jual) notes as JSON rows and keeps stock and party balances in
 * step with them. A Sisi describes one side: head and detail tables, detail quantity field, stock
 * direction, party table and payment table. simpanNota reserves a block of row versions and runs
 * simpanBlok in one write transaction. In that block stock from the note's old live details is
 * reversed, head and details are rewritten, new live details are applied again, and dropped
 * details are soft-deleted. After a sale save or void, saldoOtoritatif recomputes the party
 * balance and writes it to the party row. Route handlers go through tdb, which resolves the tenant
 * database and email first.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.*
import kotlinx.serialization.json.*
import snr.keikopos.db.*
import snr.keikopos.db.dao.halaman
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.models.BeliTransactionDto
import java.time.LocalDate

/** Beli/Jual: tabel, qty, arah stok, tabel pihak (field kecil), tabel bayar = sisi sisa awal. */
private class Sisi(val head: String, val detail: String, val qty: String, val arah: Double, val pihak: String, val bayar: String)

/**
 * Purchases add stock (direction 1) by the qty field, and their balance is Supplier against
 * Hutang.
 */
private val BELI = Sisi("BeliHead", "BeliDetail", "qty", 1.0, "Supplier", "Hutang")
/**
 * Sales remove stock (direction -1) by qtyJual, and their balance is Customer against Piutang.
 */
private val JUAL = Sisi("JualHead", "JualDetail", "qtyJual", -1.0, "Customer", "Piutang")

/**
 * Missing or non-numeric text reads as 0.0.
 */
private fun JsonObject.angka(k: String) = teks(k)?.toDoubleOrNull() ?: 0.0
/**
 * A row is live when isDeleted reads as 0, which includes a missing or non-numeric flag.
 */
private fun hidup(r: JsonObject) = r.angka("isDeleted") == 0.0
/**
 * Loads every row of the table, so each lookup below scans the whole table.
 */
private fun KeikoDatabase.isi(t: String) = semuaBaris(t).map { it.data }
private fun KeikoDatabase.nota(t: String, n: String) = isi(t).filter { it.teks("noTrx") == n }
private fun JsonObject.dengan(vararg f: Pair<String, Number>) = JsonObject(this + f.associate { (k, v) -> k to JsonPrimitive(v) })

/**
 * Change equals direction × sign × quantity. A sale detail with qtyJual 3 gives -3 when applied
 * and +3 when reversed. Missing kodeBarang or lokasi become empty strings.
 */
private fun KeikoDatabase.geser(s: Sisi, d: JsonObject, tanda: Double) =
    stockDao().tambah(d.teks("kodeBarang").orEmpty(), d.teks("lokasi").orEmpty(), s.arah * tanda * d.angka(s.qty))

/** Stok detail hidup lama dibatalkan, yang hilang ditandai hapus, yang baru ditulis dan diterapkan. */
private fun simpanBlok(s: Sisi, head: JsonObject, semua: List<JsonObject>, email: String, versiDasar: Long, db: KeikoDatabase): suspend () -> Unit = {
    val noTrx = head.teks("noTrx") ?: throw PermintaanSalah("noTrx")
    // Baris tanpa id dikunci menurut urutannya di nota, agar tiap baris tetap baris sendiri.
    val details = semua.mapIndexed { i, d -> if (d.teks("id").isNullOrBlank()) JsonObject(d + ("id" to JsonPrimitive("$noTrx-$i"))) else d }
    var versi = versiDasar
    fun tulis(t: String, r: JsonObject) = db.simpanBaris(t, r.dengan("rowVersion" to versi++, "isSynced" to RegistryService.isSyncedMasukHost(email)))
    val lama = db.nota(s.detail, noTrx).filter(::hidup)
    lama.forEach { db.geser(s, it, -1.0) }
    tulis(s.head, head)
    details.forEach { tulis(s.detail, it); if (hidup(it)) db.geser(s, it, 1.0) }
    lama.filter { kunciBaris(it) !in details.map(::kunciBaris) }.forEach { tulis(s.detail, it.dengan("isDeleted" to 1)) }
}

/**
 * Returns the purchase save block without running it; the caller picks the starting version and
 * where to run it. Inside the block, details without an id get "noTrx-index", so the second detail
 * of note N1 becomes N1-1. Every written row takes the next rowVersion from versiDasar plus an
 * isSynced flag. Old live details whose kunciBaris is not among the new details are written back
 * with isDeleted 1.
 */
fun simpanBeliBlock(beli: BeliTransactionDto, email: String, versiDasar: Long, db: KeikoDatabase, sisaAwalStore: SisaAwalStore): suspend () -> Unit =
    simpanBlok(BELI, json(beli.head), beli.details.map { json(it) }, email, versiDasar, db)

/**
 * Encodes a serializable value and requires the result to be a JSON object.
 */
private inline fun <reified T> json(nilai: T) = jsonData.encodeToJsonElement(nilai).jsonObject

/**
 * Stock reversal, rewrite and soft-deletes commit together, and the rowVersions they use come from
 * the reserved block.
 */
private suspend fun simpanNota(s: Sisi, head: JsonObject, details: List<JsonObject>, email: String, db: KeikoDatabase) =
    dalamTransaksiTulis(db, simpanBlok(s, head, details, email, db.versiBlok(17 + 2 * details.size), db))

/** Sisa awal + sum(total - bayar) head hidup - sum bayar Hutang/Piutang hidup, disimpan di baris pihak. */
private fun KeikoDatabase.saldoOtoritatif(s: Sisi, store: SisaAwalStore, email: String, kode: String): Double {
    // Live rows whose lowercased party field (supplier or customer) equals kode.
    fun milik(t: String) = isi(t).filter { it.teks(s.pihak.lowercase()) == kode && hidup(it) }
    // Example: opening balance 100, live heads with total 500 and bayar 200 add 300, and live
    // payments of 50 subtract, giving 350.
    val saldo = store.ambil(email, s.bayar, kode) + milik(s.head).sumOf { it.angka("total") - it.angka("bayar") } -
        milik(s.bayar).sumOf { it.angka("bayar") }
    // Written to the first party row with that kode. If there is none, nothing is stored but the
    // value is still returned.
    isi(s.pihak).firstOrNull { it.teks("kode") == kode }?.let { simpanBaris(s.pihak, it.dengan("saldo" to saldo)) }
    return saldo
}

fun KeikoDatabase.saldoOtoritatifSupplier(sisaAwalStore: SisaAwalStore, email: String, supplier: String) =
    saldoOtoritatif(BELI, sisaAwalStore, email, supplier)

private val sukses = mapOf("status" to "success")

/**
 * Runs the action only when dbTenant yields a database, and passes along the email path parameter.
 */
private fun tdb(r: RegistryService, aksi: suspend RoutingContext.(KeikoDatabase, String) -> Unit): RoutingHandler =
    { dbTenant(r)?.let { aksi(it, call.parameters["email"]!!) } }

private fun bacaanHead(s: Sisi, r: RegistryService, route: Route) {
    route.get("/Period", tdb(r) { db, _ ->
        val q = call.request.queryParameters
        // Live heads whose first 10 characters of tanggal fall in From..To, compared as strings.
        // The defaults "" and "~" cover every date, and bounds must use the same text format.
        call.respond(db.isi(s.head).filter { hidup(it) && it.teks("tanggal").orEmpty().take(10) in (q["From"] ?: "")..(q["To"] ?: "~") })
    })
    route.post("/HeadsByIds", tdb(r) { db, _ ->
        call.receive<List<String>>().let { ids -> call.respond(db.isi(s.head).filter { it.teks("noTrx") in ids }) }
    })
}

fun jualTransaksiRoutes(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) {
    route.post(tdb(registryService) { db, email ->
        val body = call.receive<JsonObject>()
        // head is required (the !! throws without it), while details default to empty.
        val head = body["head"]!!.jsonObject
        simpanNota(JUAL, head, body["details"]?.jsonArray.orEmpty().map { it.jsonObject }, email, db)
        db.saldoOtoritatif(JUAL, sisaAwalStore, email, head.teks("customer").orEmpty())
        call.respond(sukses)
    })
    // Only numbers of live notes.
    route.get("/Ids", tdb(registryService) { db, _ -> call.respond(db.isi(JUAL.head).filter(::hidup).mapNotNull { it.teks("noTrx") }) })
    route.post("/{noTrx}/Restore", tdb(registryService) { db, email ->
        val noTrx = call.parameters["noTrx"]!!
        // A deleted head is still found here, which lets it be restored.
        val head = db.nota(JUAL.head, noTrx).firstOrNull() ?: return@tdb call.respond(HttpStatusCode.NotFound)
        // Only details still live are resaved. Details flagged deleted, e.g. by a void, stay
        // deleted and add no stock.
        simpanNota(JUAL, head.dengan("isDeleted" to 0), db.nota(JUAL.detail, noTrx).filter(::hidup), email, db)
        call.respond(sukses)
    })
    route.get("/Detail") { handleJualDetail(registryService) }
    bacaanHead(JUAL, registryService, route)
}

private suspend fun RoutingContext.halaman(r: RegistryService, t: String) {
    val db = dbTenant(r) ?: return
    val q = call.request.queryParameters
    // Rows with rowVersion above lastEdit (default -1, so every row), in ascending rowVersion,
    // then paged.
    call.respond(db.isi(t).filter { it.angka("rowVersion") > (q["lastEdit"]?.toDoubleOrNull() ?: -1.0) }.sortedBy { it.angka("rowVersion") }
        .halaman(q["limit"]?.toLongOrNull() ?: Long.MAX_VALUE, q["offset"]?.toLongOrNull() ?: 0))
}

suspend fun RoutingContext.jualHeadPagedGet(registryService: RegistryService) = halaman(registryService, "JualHead")
suspend fun RoutingContext.beliDetailGet(registryService: RegistryService) = halaman(registryService, "BeliDetail")
suspend fun RoutingContext.beliHeadPagedGet(registryService: RegistryService) = halaman(registryService, "BeliHead")

/**
 * Head and detail tables of four note types plus three single tables, eleven in total.
 */
private val TABEL_AUTO = listOf("Jual", "Beli", "ReturJual", "TransferStock").flatMap { listOf(it + "Head", it + "Detail") } +
    listOf("ReturBeli", "KasMasuk", "KasKeluar")

suspend fun RoutingContext.autoDelete(registryService: RegistryService) {
    val tgl = call.parameters["dateStr"]!!
    // Only an ISO yyyy-MM-dd date is accepted before any row is touched.
    if (runCatching { LocalDate.parse(tgl) }.isFailure) return call.respond(HttpStatusCode.BadRequest, "tanggal yyyy-MM-dd")
    val db = dbTenant(registryService) ?: return
    fun kena(r: JsonObject) = r.teks("tanggal").orEmpty().startsWith(tgl)
    val jumlah = dalamTransaksiTulis(db) {
        // Note numbers of every dated match are collected first, so rows sharing such a noTrx are
        // deleted even when their own tanggal does not match.
        val nota = TABEL_AUTO.flatMap { db.isi(it) }.filter(::kena).mapNotNull { it.teks("noTrx") }.toSet()
        // Rows are removed outright, not soft-deleted, and only deletions that hapusBaris reports
        // as done are counted.
        TABEL_AUTO.sumOf { t -> db.semuaBaris(t).filter { kena(it.data) || it.data.teks("noTrx") in nota }.count { db.hapusBaris(t, it.id) } }
    }
    call.respond(mapOf("count" to jumlah))
}

fun jualVoidRoutes(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) {
    route.post(tdb(registryService) { db, email ->
        val body = call.receive<JsonObject>()
        val noTrx = body.teks("noTrx").orEmpty()
        // A note that is already void or missing answers 404.
        val head = db.nota(JUAL.head, noTrx).firstOrNull()?.takeIf(::hidup)
            ?: return@tdb call.respond(HttpStatusCode.NotFound)
        // Head and all details are saved flagged deleted. The old live details' stock is reversed
        // and none is applied again, so a detail with qtyJual 2 returns 2 to stock.
        simpanNota(JUAL, head.dengan("isDeleted" to 1), db.nota(JUAL.detail, noTrx).map { it.dengan("isDeleted" to 1) }, email, db)
        db.saldoOtoritatif(JUAL, sisaAwalStore, email, head.teks("customer").orEmpty())
        // The raw request body is kept in JualVoid, stamped with waktu in epoch milliseconds.
        db.simpanBaris("JualVoid", body.dengan("waktu" to System.currentTimeMillis()))
        call.respond(sukses)
    })
}

fun returJualRoutes(registryService: RegistryService, route: Route) {
    route.delete("/{noTrx}") { deleteReturJual(registryService) }
    route.post("/{noTrx}/Restore") { postReturJual(registryService) }
    route.post("/Batch") { terimaBatch(registryService, "ReturJual") }
}

fun transferStockRoutes(registryService: RegistryService, route: Route) {
    route.delete("/{id}") { deleteTransferStock(registryService) }
    route.post("/{id}/Restore", tdb(registryService) { db, email ->
        dalamTransaksiTulis(db) { restoreTransferStock(db, call.parameters["id"]!!, email) }
        call.respond(HttpStatusCode.OK)
    })
    route.post("/Batch") { terimaBatch(registryService, "TransferStock") }
}

fun beliRoutes(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) {
    route.post { handleBeliTransaction(registryService, sisaAwalStore) }
    route.get { respondBeliHeadList(registryService) }
    route.get("/Ids") { respondBeliHeadIds(registryService) }
    route.post("/{noTrx}/Restore") { upsertBeliHead(registryService) }
    route.get("/Detail") { getBeliDetails(registryService) }
    bacaanHead(BELI, registryService, route)
}

private fun sisaAwalRoutes(s: Sisi, r: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) {
    // GET routes take kode from the path, and POST takes it from the body first, then the path;
    // without either the reply is 400.
    fun jawab(simpan: Boolean) = tdb(r) { db, email ->
        val body = if (simpan) call.receive<JsonObject>() else null
        val kode = body?.teks("kode") ?: call.parameters["kode"] ?: return@tdb call.respond(HttpStatusCode.BadRequest)
        // A missing nilai is stored as 0 before the balance is recomputed.
        if (body != null) sisaAwalStore.simpan(email, s.bayar, kode, body.angka("nilai"))
        val saldo = db.saldoOtoritatif(s, sisaAwalStore, email, kode)
        // Replies with the stored opening balance and the freshly recomputed saldo, which has also
        // been written to the party row.
        call.respond(mapOf("nilai" to sisaAwalStore.ambil(email, s.bayar, kode), "saldo" to saldo))
    }
    route.get("/SisaAwal/{kode}", jawab(false))
    // Same handler as /SisaAwal/{kode}, so both GETs recompute and store the balance.
    route.get("/Saldo/{kode}", jawab(false))
    route.post("/SisaAwal", jawab(true))
    // Batch rows go to the side's payment table, Hutang or Piutang.
    route.post("/Batch") { terimaBatch(r, s.bayar) }
}

fun hutangRoutes(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) =
    sisaAwalRoutes(BELI, registryService, sisaAwalStore, route)

fun piutangRoutes(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) =
    sisaAwalRoutes(JUAL, registryService, sisaAwalStore, route)
