/*
 * Covers sync behaviour: batch pushes feeding the Changes feed and the JejakPush trail, websocket
 * events after a push, and per-group reads filtered by branch. It also covers single-row posts,
 * OCR name resolution, stock repair and the confirmed database download. The helpers need the
 * lateinit t to be set first. kirim always sends X-Client-Id kasir-1, which the trail query later
 * matches by prefix.
 */
package snr.keikopos.server

import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.*
import io.ktor.client.statement.*
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.*
import kotlin.test.Test
import kotlin.test.assertEquals

class SinkronTest {
    private lateinit var t: Tenant
    private suspend fun ApplicationTestBuilder.kirim(jalur: String, badan: String) =
        client.post("/${t.email}/api/$jalur") { json(t, badan); header("X-Client-Id", "kasir-1") }
    private suspend fun ApplicationTestBuilder.baca(jalur: String) =
        Json.parseToJsonElement(client.get("/${t.email}/api/$jalur") { bearerAuth(t.token) }.bodyAsText())
    /**
     * ids collects each element's id as text; angka reads one field of an object as a double.
     */
    private fun JsonElement.ids() = jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
    private fun JsonElement.angka(k: String) = jsonObject[k]!!.jsonPrimitive.double

    @Test
    fun tanpaTokenDitolak() = ujiServer { tenant ->
        assertEquals(HttpStatusCode.Unauthorized, client.get("/${tenant.email}/api/Changes").status)
        val status = client.get("/${tenant.email}/status") { bearerAuth(tenant.token) }.bodyAsText()
        assertEquals("pro", Json.parseToJsonElement(status).jsonObject["type"]!!.jsonPrimitive.content)
    }

    @Test
    fun pushLewatChangesDanJejak() = ujiServer {
        t = it
        assertEquals("""{"status":"success","count":2}""", kirim("Karyawan/Batch", """[{"id":"K1"},{"id":"K2"}]""").bodyAsText())
        kirim("Anything/Batch", """[{"kode":"A1"}]""")
        // A name containing a hyphen is refused with 400.
        assertEquals(HttpStatusCode.BadRequest, kirim("bad-name/Batch", "[]").status)
        val semua = baca("Changes?since=0").jsonArray.map { it.jsonObject }
        val diubah = semua.map { it["diubah"]!!.jsonPrimitive.long }
        // The feed must already be in ascending diubah order.
        assertEquals(diubah.sorted(), diubah)
        // The feed also carries JejakPush entries. Once they are dropped, the pushed ids remain in
        // push order. The entity is compared through toString, hence the quotes inside the string.
        assertEquals(listOf("K1", "K2", "A1"), semua.filter { "${it["entity"]}" != "\"JejakPush\"" }.map { it["id"]!!.jsonPrimitive.content })
        // limit=2 returns exactly the first two entries of the full feed.
        assertEquals<List<JsonElement>>(semua.take(2), baca("Changes?since=0&limit=2").jsonArray)
        // The trail filtered by client prefix, entity id and kind holds one entry. Exactly one
        // trail entry is marked unsuccessful.
        assertEquals(1, baca("JejakPush?clientIdPrefix=kasir&entityId=K2&jenis=Karyawan").jsonArray.size)
        assertEquals(1, baca("JejakPush?sukses=false").jsonArray.size)
    }

    @Test
    fun eventsMenerimaEntitasPush() = ujiServer {
        t = it
        // A separate client with the WebSockets plugin opens the socket with the tenant's bearer
        // token.
        createClient { install(WebSockets) }.webSocket("/${t.email}/api/events", { bearerAuth(t.token) }) {
            var pesan: String? = null
            // The push is repeated until a text frame arrives within 300 ms, so the test does not
            // depend on when the subscription takes effect.
            while (pesan == null) {
                kirim("Mekanik/Batch", """[{"id":"M1"}]""")
                // The cast throws if the first frame is not text.
                pesan = withTimeoutOrNull(300) { (incoming.receive() as Frame.Text).readText() }
            }
            assertEquals("""{"entity":"Mekanik"}""", pesan)
        }
    }

    @Test
    fun grupMembacaBarisnya() = ujiServer {
        t = it
        for (g in listOf("StockSnapshot", "MopulPrepaid", "MopulPostpaid", "Rekanan")) {
            kirim("$g/Batch", """[{"id":"1","branch":"A"},{"id":"2","branch":"B"}]""")
            // Rekanan is read through /Sync and the other groups at their root. For each, branch B
            // returns only id 2.
            assertEquals(listOf("2"), baca("$g${if (g == "Rekanan") "/Sync" else ""}?branch=B").ids())
        }
        kirim("SettingToko", """{"id":"1","nama":"Toko"}""")
        assertEquals("\"Toko\"", "${baca("SettingToko").jsonObject["nama"]}")
        kirim("SaldoAkun", """{"id":"s1","akunId":"kas","saldo":10}""")
        kirim("SaldoAkun", """{"id":"s2","akunId":"kas","saldo":5}""")
        // The two rows for akun kas, 10 and 5, are summed to 15 under the key kas.
        assertEquals(15.0, baca("SaldoAkun").angka("kas"))
        kirim("Jurnal", """{"id":"j1","tanggal":"2024-01-05"}""")
        kirim("Jurnal", """{"id":"j2","tanggal":"2024-02-05"}""")
        // from takes a compact digit form, and only the later-dated j2 passes it.
        assertEquals(listOf("j2"), baca("Jurnal?from=20240201").ids())
        kirim("DiskonOverride", """{"id":"d1"}""")
        kirim("DiskonOverride/d1/Approve", """{"oleh":"bos"}""")
        // After approval, a reject gives 409. The row can then be found by status DISETUJUI and by
        // the approver.
        assertEquals(HttpStatusCode.Conflict, kirim("DiskonOverride/d1/Reject", "").status)
        assertEquals(listOf("d1"), baca("DiskonOverride?status=DISETUJUI&oleh=bos").ids())
        kirim("SyncBatch", """{"Barang":[{"kode":"B1","nama":"Kopi Susu Aren"},{"kode":"B2","nama":"Kopi Susu"}]}""")
        val ocr = Json.parseToJsonElement(kirim("OcrResolver", """{"names":["susu KOPI","teh"]}""").bodyAsText()).jsonArray
        // susu KOPI resolves to B2, whose name has the same two words, not to B1, whose name has
        // an extra word. teh matches nothing and gives null.
        assertEquals("\"B2\"", "${ocr[0].jsonObject["kode"]}")
        assertEquals(JsonNull, ocr[1])
        kirim("stock-repair", """{"kode":"B1","lokasi":"G","qty":-2}""")
        kirim("stock-repair", """{"kode":"B1","lokasi":"G","qty":-3}""")
        // The two repairs for the same kode and lokasi leave a single Oversell row holding the
        // later -3, not the sum -5.
        assertEquals(-3.0, baca("Oversell").jsonArray.single().angka("qty"))
        kirim("HakAkses", """{"branch":"A","username":"u","kasir":1}""")
        kirim("HakAkses", """{"branch":"A","username":"u","kasir":0}""")
        // The second post for the same branch and username replaces the first, leaving one row
        // with kasir 0.
        assertEquals(0.0, baca("HakAkses").jsonArray.single().angka("kasir"))
    }

    @Test
    fun unduhDatabasePerluKonfirmasi() = ujiServer {
        t = it
        kirim("Perusahaan", """{"code":"P1"}""")
        suspend fun unduh(kode: String, ya: String) =
            client.get("/${t.email}/api/Database/Download?companyCode=$kode") { bearerAuth(t.token); header("X-Confirm", ya) }
        // Without X-Confirm yes the download gives 403, and an unknown company code gives 404.
        assertEquals(HttpStatusCode.Forbidden, unduh("P1", "no").status)
        assertEquals(HttpStatusCode.NotFound, unduh("P2", "yes").status)
        val isi = unduh("P1", "yes").readRawBytes()
        // A confirmed download starts with the 15-byte SQLite file header.
        assertEquals("SQLite format 3", String(isi, 0, 15))
    }
}
