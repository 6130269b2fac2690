/*
 * Checks the root and health responses and the multipart database upload. A SQLite file built with
 * KeikoDatabase replaces the tenant's data and leaves a backup file. Non-SQLite bytes, an empty
 * file and a wrong token are each refused.
 */
package snr.keikopos.server

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import snr.keikopos.db.KeikoDatabase
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ApplicationTest {
    /**
     * Sends the bytes as the multipart part "file", named k.db, with the email in the query. The
     * bearer token defaults to the tenant's own.
     */
    private suspend fun ApplicationTestBuilder.unggah(tenant: Tenant, isi: ByteArray, token: String = tenant.token): HttpResponse =
        client.submitFormWithBinaryData("/api/upload-database?email=${tenant.email}", formData {
            append("file", isi, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"k.db\"") })
        }) { bearerAuth(token) }

    @Test
    fun landingDanHealth() = ujiServer {
        assertEquals("KeikoPOS Ktor Server is running", client.get("/").bodyAsText())
        assertEquals("""{"status":"ok"}""", client.get("/api/health").bodyAsText())
    }

    @Test
    fun uploadDatabaseMenukarFileDanMenolakYangRusak(): Unit = ujiServer { tenant ->
        val sumber = Files.createTempFile("unggah", ".db").toFile()
        // The source database holds one Barang row, so finding that table afterwards shows the
        // upload took effect.
        KeikoDatabase(sumber.path).apply { simpanBaris("Barang", kotlinx.serialization.json.buildJsonObject { put("id", kotlinx.serialization.json.JsonPrimitive("B1")) }) }.close()
        // keikopos.data is the temporary folder that ujiServer set for this test.
        val folder = File(System.getProperty("keikopos.data"), "toko_contoh_id")

        assertEquals(HttpStatusCode.OK, unggah(tenant, sumber.readBytes()).status)
        // After the upload, a file whose name starts with keikopos_backup_ must exist in the
        // folder.
        assertTrue(folder.listFiles()!!.any { it.name.startsWith("keikopos_backup_") })
        assertTrue("Barang" in RegistryService.aktif.getTenantDb(tenant.email)!!.daftarTabel())

        // The 24-character phrase repeated 50 times gives 1200 bytes. These are refused with the
        // integrity-check message.
        val rusak = unggah(tenant, "bukan sqlite sama sekali".repeat(50).toByteArray())
        assertEquals(HttpStatusCode.BadRequest, rusak.status)
        assertTrue("Database integrity check failed" in rusak.bodyAsText())
        assertEquals(HttpStatusCode.BadRequest, unggah(tenant, ByteArray(0)).status)
        // A valid file sent with a wrong token gives 401.
        assertEquals(HttpStatusCode.Unauthorized, unggah(tenant, sumber.readBytes(), "salah").status)
    }
}
