/*
 * Checks the routes that forward to outside services. keikopos.pusatUrl and the OCR config URLs
 * point at a PusatStub Java process, which the companion starts once per class on a free port. The
 * tests cover saving OCR configs, OCR extraction moving on to the next config, help answers,
 * activation lookup and WhatsApp forwarding. The process's log endpoint shows which WhatsApp
 * bodies arrived.
 */
package snr.keikopos.server

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.net.ServerSocket
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class ProxyTest {
    companion object {
        /**
         * The socket is closed as soon as its port is read, leaving that port free for the child
         * process to bind.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var stub: Process

        @JvmStatic @BeforeAll fun mulai() {
            // The process is launched from the working directory in java source-file mode. Its
            // stderr is merged, so the line read next is its own output.
            stub = ProcessBuilder("java", "stubs/PusatStub.java", "$port").redirectErrorStream(true).start()
            // readLine blocks until the process prints its listening line, which it does only
            // after its server has started.
            stub.inputStream.bufferedReader().readLine()
            System.setProperty("keikopos.pusatUrl", "http://localhost:$port")
        }

        @JvmStatic @AfterAll fun henti() { stub.destroy() }
    }

    /**
     * Replaces the tenant's OCR configs with one row per key, using the index as id and the
     * process's completions path as URL. The process answers 500 to a key containing gagal.
     */
    private fun aturAi(email: String, vararg kunci: String) = RegistryService.aktif.replaceOcrConfigs(email, kunci.mapIndexed { i, k ->
        RegistryService.OcrConfigRow("$i", k, "m", "P", "http://localhost:$port/v1/chat/completions")
    })

    @Test
    fun ocrConfigButuhTokenLaluDisimpan() = ujiServer { tenant ->
        val badan = """{"rows":[{"id":"1","apiKey":"k1"},{"id":"2","apiKey":"k2"}]}"""
        // Without a token the save gives 401. With the token it gives 200, and the keys are stored
        // in the order sent.
        assertEquals(HttpStatusCode.Unauthorized, client.post("/api/Ocr/config?email=${tenant.email}") { json(null, badan) }.status)
        assertEquals(HttpStatusCode.OK, client.post("/api/Ocr/config?email=${tenant.email}") { json(tenant, badan) }.status)
        assertEquals(listOf("k1", "k2"), RegistryService.aktif.getOcrConfigs(tenant.email).map { it.apiKey })
    }

    @Test
    fun ocrExtractMencobaConfigBerikutnya() = ujiServer { tenant ->
        val badan = """{"email":"${tenant.email}","image":"AAECAw==","mediaType":"image/png"}"""
        // Before any config exists, extract is refused with 400.
        assertEquals(HttpStatusCode.BadRequest, client.post("/api/Ocr/extract") { json(tenant, badan) }.status)
        aturAi(tenant.email, "gagal", "baik")
        assertEquals(HttpStatusCode.Unauthorized, client.post("/api/Ocr/extract") { json(null, badan) }.status)
        // The first config, gagal, gets 500, so success here shows the second config was tried.
        // The expected size of 4 gives qty 4 % 9 + 1 = 5.
        assertEquals("""{"success":true,"items":[{"nama":"image/png 4 bytes","qty":5}],"error":null}""",
            client.post("/api/Ocr/extract") { json(tenant, badan) }.bodyAsText())
    }

    @Test
    fun helpMenjawab() = ujiServer { tenant ->
        aturAi(tenant.email, "baik")
        // The process echoes the user content, so the escaped quotes must survive the round trip
        // into answer.
        val badan = """{"email":"${tenant.email}","question":"Cara \"retur\"?"}"""
        assertEquals(HttpStatusCode.Unauthorized, client.post("/api/Help/ask") { json(null, badan) }.status)
        val jawab = client.post("/api/Help/ask") { json(tenant, badan) }
        assertEquals("""{"success":true,"answer":"Cara \"retur\"?","error":null}""", jawab.bodyAsText())
    }

    @Test
    fun aktivasiLookup() = ujiServer {
        assertEquals(HttpStatusCode.BadRequest, client.get("/api/activation/lookup").status)
        // A missing code gives 400, a known code gives its paket and hari, and an unknown code
        // gives 404.
        assertEquals("""{"code":"PROMO30","paket":"pro","hari":30}""", client.get("/api/activation/lookup?code=PROMO30").bodyAsText())
        assertEquals(HttpStatusCode.NotFound, client.get("/api/activation/lookup?code=TIDAKADA").status)
        // Once the code is recorded as used locally, the lookup reports it as used, even though
        // the process still knows the code.
        RegistryService.aktif.promotionDao().catat("PROMO30", "toko@contoh.id")
        assertContains(client.get("/api/activation/lookup?code=PROMO30").bodyAsText(), "Kode promo sudah digunakan")
    }

    @Test
    fun whatsappSampaiKePusat() = ujiServer {
        // jalur is both the path segment and the name of the body field.
        for ((jalur, isi) in listOf("otp" to "otp", "message" to "message")) {
            // A body without phone is refused with 400. With a phone it gives 200, and the
            // process's log then contains that phone.
            assertEquals(HttpStatusCode.BadRequest, client.post("/api/whatsapp/$jalur") { json(null, """{"$isi":"x"}""") }.status)
            assertEquals(HttpStatusCode.OK, client.post("/api/whatsapp/$jalur") { json(null, """{"phone":"0812$jalur","$isi":"x"}""") }.status)
            assertContains(URI("http://localhost:$port/api/whatsapp/log").toURL().readText(), "0812$jalur")
        }
    }
}
