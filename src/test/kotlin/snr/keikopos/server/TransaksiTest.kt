/*
 * Checks transaction routes by reading stock and balances straight from the tenant database. It
 * covers purchase, sale and void; deleting and restoring returns and transfers; the large-archive
 * and batch-size limits; and date-based auto delete. seed writes rows directly with simpanBaris.
 * stok maps "kode@lokasi" to qty, and saldo reads the saldo of row P1.
 */
package snr.keikopos.server

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import snr.keikopos.db.jsonData
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TransaksiTest {
    private fun db(t: Tenant) = RegistryService.aktif.getTenantDb(t.email)!!
    private fun stok(t: Tenant) = db(t).stockDao().selectAll().associate { "${it.kode}@${it.lokasi}" to it.qty }
    private fun seed(t: Tenant, tabel: String, vararg baris: String) =
        baris.forEach { db(t).simpanBaris(tabel, jsonData.parseToJsonElement(it).jsonObject) }
    /**
     * saldo goes through toString, so a JSON number field parses to a Double.
     */
    private fun saldo(t: Tenant, tabel: String) = db(t).baris(tabel, "P1")!!["saldo"].toString().toDouble()

    @Test
    fun beliJualDanVoidMenggeserStokDanSaldo() = ujiServer { t ->
        seed(t, "Supplier", """{"id":"P1","kode":"SUP"}""")
        seed(t, "Customer", """{"id":"P1","kode":"CUS"}""")
        // Sets the supplier's opening debt to 100 before any purchase.
        client.post("/${t.email}/api/Hutang/SisaAwal") { json(t, """{"kode":"SUP","nilai":100}""") }
        val beli = """{"head":{"noTrx":"B1","supplier":"SUP","total":80,"bayar":30},"details":[
            {"id":1,"noTrx":"B1","kodeBarang":"A","qty":5,"lokasi":"G"},{"id":"d2","noTrx":"B1","kodeBarang":"B","qty":3,"lokasi":"G"}]}"""
        // Posting the same purchase twice leaves stock at A 5 and B 3, not doubled.
        repeat(2) { assertEquals(HttpStatusCode.OK, client.post("/${t.email}/api/Beli") { json(t, beli) }.status) }
        assertEquals(mapOf("A@G" to 5.0, "B@G" to 3.0), stok(t))
        // The debt rises once by total minus bayar: 100 + (80 − 30) = 150.
        assertEquals(150.0, saldo(t, "Supplier"))
        val halaman = client.get("/${t.email}/api/BeliDetail?lastEdit=0&offset=1") { json(t, "") }.bodyAsText()
        // offset=1 skips the first detail, so the page holds d2 and no id "1".
        assertTrue("\"d2\"" in halaman && "\"1\"" !in halaman)

        val jual = """{"head":{"noTrx":"J1","customer":"CUS","total":40,"bayar":10},"details":[{"noTrx":"J1","kodeBarang":"A","qtyJual":2,"lokasi":"G"},{"noTrx":"J1","kodeBarang":"B","qtyJual":1,"lokasi":"G"}]}"""
        client.post("/${t.email}/api/Jual") { json(t, jual) }
        // Selling 2 A moves A@G from 5 to 3. The customer's saldo becomes 40 − 10 = 30.
        assertEquals(3.0, stok(t)["A@G"])
        assertEquals(30.0, saldo(t, "Customer"))

        val void = """{"noTrx":"J1","alasan":"salah"}"""
        assertEquals(HttpStatusCode.OK, client.post("/${t.email}/api/JualVoid") { json(t, void) }.status)
        // The void puts stock back and clears the customer saldo to 0. A second void of J1 gives
        // 404.
        assertEquals(mapOf("A@G" to 5.0, "B@G" to 3.0), stok(t))
        assertEquals(0.0, saldo(t, "Customer"))
        assertEquals(HttpStatusCode.NotFound, client.post("/${t.email}/api/JualVoid") { json(t, void) }.status)
    }

    @Test
    fun hapusLaluPulihkanReturDanTransferKembaliKeStokSemula() = ujiServer { t ->
        seed(t, "ReturJualHead", """{"id":"h-r1","noTrx":"R1"}""")
        seed(t, "ReturJualDetail", """{"id":"r1","noTrx":"R1","kodeBarang":"A","qty":4,"lokasi":"G"}""")
        seed(t, "TransferStockHead", """{"id":"T1","noTrx":"T1"}""")
        seed(t, "TransferStockDetail", """{"id":"t1","noTrx":"T1","kodeBarang":"B","qty":2,"lokasiAsal":"G","lokasiTujuan":"H"}""")
        // Each pair is a route and the stock changes expected once it is deleted. Deleting the
        // return takes 4 A off G; deleting the transfer moves 2 B back from H to G.
        for ((rute, setelahHapus) in listOf("ReturJual/R1" to mapOf("A@G" to -4.0), "TransferStock/T1" to mapOf("B@G" to 2.0, "B@H" to -2.0))) {
            val awal = stok(t)
            // Deleting twice must apply the change only once.
            repeat(2) { client.delete("/${t.email}/api/$rute") { json(t, "") } }
            // Map plus replaces values rather than adding them, so the listed keys take exactly
            // the expected values.
            assertEquals(awal + setelahHapus, stok(t))
            assertEquals(HttpStatusCode.OK, client.post("/${t.email}/api/$rute/Restore") { json(t, "") }.status)
            // The listed keys are first set to 0.0 and then overlaid by awal. A key absent before
            // the delete must therefore read 0.0 after the restore.
            assertEquals(setelahHapus.mapValues { 0.0 } + awal, stok(t))
        }
    }

    @Test
    fun arsipJualBesar413DanBatchDetailLebihDari100Ditolak() = ujiServer { t ->
        val d = db(t)
        // 20001 JualHead rows are written inside dalamTransaksiTulis. Reading the Jual archive
        // then gives 413, with the row count in the message.
        dalamTransaksiTulis(d) { repeat(20001) { d.simpanBaris("JualHead", JsonObject(mapOf("noTrx" to kotlinx.serialization.json.JsonPrimitive("N$it")))) } }
        val r = client.get("/${t.email}/api/Jual") { json(t, "") }
        assertEquals(HttpStatusCode.PayloadTooLarge, r.status)
        assertTrue("20001 baris Jual" in r.bodyAsText())
        // 101 keys exceed the batch limit, so the detail batch is refused with 400.
        val kunci = (1..101).joinToString(",", "[", "]") { """{"noTrx":"N$it"}""" }
        assertEquals(HttpStatusCode.BadRequest, client.post("/${t.email}/api/JualDetail/Batch") { json(t, kunci) }.status)
    }

    @Test
    fun autoDeleteHanyaTransaksiHariItu() = ujiServer { t ->
        seed(t, "JualHead", """{"noTrx":"J1","tanggal":"2024-01-05 10:00"}""", """{"noTrx":"J2","tanggal":"2024-01-06"}""")
        seed(t, "JualDetail", """{"id":"x","noTrx":"J1"}""", """{"id":"y","noTrx":"J2"}""")
        seed(t, "Barang", """{"id":"A","kode":"A"}""")
        // A day-first date is refused with 400. The year-first date deletes J1's head and detail,
        // giving count 2, even though J1's tanggal also carries a time. J2, its detail y and the
        // Barang row all stay.
        assertEquals(HttpStatusCode.BadRequest, client.delete("/${t.email}/api/Auto/05-01-2024") { json(t, "") }.status)
        assertTrue("\"count\":2" in client.delete("/${t.email}/api/Auto/2024-01-05") { json(t, "") }.bodyAsText())
        assertEquals(listOf("J2"), db(t).semuaBaris("JualHead").map { it.id })
        assertEquals(listOf("y"), db(t).semuaBaris("JualDetail").map { it.id })
        assertEquals(1, db(t).semuaBaris("Barang").size)
    }
}
