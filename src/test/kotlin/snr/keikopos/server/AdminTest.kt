/*
 * Drives admin and renewal endpoints through the Ktor test host via ujiServer, which gives each
 * test a Tenant t. Admin calls carry an X-Admin-Key header whose value matches the
 * keikopos.adminKey system property set in init. teks and kirim send that header and return the
 * body text or status code, while mohon posts a renewal request for t and returns its id. The
 * tests cover 401s without the key, pending, approved and rejected renewals with stats, device
 * reset and delete, support admins, OCR config, the action log, subscription updates and tenant
 * deletion.
 */
package snr.keikopos.server

import io.ktor.client.request.*
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.server.testing.ApplicationTestBuilder
import kotlinx.serialization.json.*
import snr.keikopos.db.entities.BoundedDevice
import java.time.LocalDate
import kotlin.test.*

class AdminTest {
    // Runs for every new instance of the test class, so the key is set again after
    // tanpaKunciAdminDitolak clears it.
    init { System.setProperty("keikopos.adminKey", "kunci") }

    private fun HttpRequestBuilder.admin(badan: String = "{}") = header("X-Admin-Key", "kunci").also { json(null, badan) }
    private suspend fun ApplicationTestBuilder.teks(url: String) = client.get(url) { admin() }.bodyAsText()
    private suspend fun ApplicationTestBuilder.kirim(url: String, badan: String = "{}") = client.post(url) { admin(badan) }.status.value
    // Parses the reply and returns its id field.
    private suspend fun ApplicationTestBuilder.mohon(t: Tenant, bulan: Int, promo: String = "") =
        Json.parseToJsonElement(client.post("/api/renewal/request") {
            json(t, """{"email":"${t.email}","type":"premium","bulan":$bulan,"kodePromo":"$promo"}""")
        }.bodyAsText()).jsonObject["id"]!!.jsonPrimitive.content

    @Test
    fun tanpaKunciAdminDitolak() = ujiServer { t ->
        for (u in listOf("admin/login", "admin/tenants", "admin/devices?email=${t.email}", "admin/aksi-log", "renewal/list"))
            // Every admin and renewal listing rejects a request without the admin key.
            assertEquals(401, client.get("/api/$u").status.value)
        assertEquals(401, client.post("/api/Auth/update-subscription") { json(null, "{}") }.status.value)
        assertEquals("""{"success":true}""", teks("/api/admin/login"))
        // Once the property is cleared, even a request carrying the header gets 401.
        System.clearProperty("keikopos.adminKey")
        assertEquals(401, client.get("/api/admin/login") { admin() }.status.value)
    }

    @Test
    fun perpanjanganDisetujui() = ujiServer { t ->
        assertEquals(401, client.post("/api/renewal/request") { json(null, """{"email":"${t.email}"}""") }.status.value)
        val id = mohon(t, 3, "HEMAT")
        // Tenant credentials cannot use the admin renewal endpoints. Entries containing /
        // (approve, reject) are sent as POST; the others, including the bare id, are sent as GET.
        for (u in listOf("list", "stats", id, "$id/approve", "$id/reject")) assertEquals(401, client.request("/api/renewal/$u?email=${t.email}") {
            method = if ("/" in u) HttpMethod.Post else HttpMethod.Get; json(t, "{}")
        }.status.value)
        assertTrue(id in teks("/api/renewal/list?status=MENUNGGU"))
        assertEquals(200, kirim("/api/renewal/$id/approve"))
        assertTrue(""""type":"premium","expired":"2099-04-01"""" in teks("/api/admin/tenants"))
        assertEquals(t.email, RegistryService.aktif.promotionDao().getByKodePromo("HEMAT")?.email)
        // A request that is already approved answers 409 when approved again.
        assertEquals(409, kirim("/api/renewal/$id/approve"))
        // The tenant can read its own renewal status with its bearer token.
        assertTrue("DISETUJUI" in client.get("/api/renewal/status/${t.email}") { bearerAuth(t.token) }.bodyAsText())

        // When the expiry has already passed, a one-month approval counts from today, so expired
        // becomes today plus one month.
        RegistryService.aktif.setSubscription(t.email, "trial", "2020-01-01")
        kirim("/api/renewal/${mohon(t, 1)}/approve")
        assertTrue(LocalDate.now().plusMonths(1).toString() in teks("/api/admin/tenants"))
    }

    @Test
    fun tolakDanStatistik() = ujiServer { t ->
        val id = mohon(t, 1)
        mohon(t, 2)
        kirim("/api/renewal/$id/reject", """{"alasan":"telat"}""")
        assertTrue(""""status":"DITOLAK","alasan":"telat"""" in teks("/api/renewal/$id"))
        // Two requests, one of them rejected, leave one pending, none approved and one rejected.
        assertEquals("""{"MENUNGGU":1,"DISETUJUI":0,"DITOLAK":1}""", teks("/api/renewal/stats"))
    }

    @Test
    fun resetDanHapusPerangkat() = ujiServer { t ->
        val dao = RegistryService.aktif.getTenantDb(t.email)!!.boundedDeviceDao()
        dao.upsert(BoundedDevice("1", "D1", hardwareId = "HW", isActive = 1))
        val d = """{"email":"${t.email}","deviceId":"D1"}"""
        kirim("/api/admin/device-reset", d)
        // After the reset the device equals BoundedDevice("1","D1"), so the hardware binding and
        // active flag are back to the constructor defaults.
        assertEquals(BoundedDevice("1", "D1"), dao.selectByDeviceId("D1"))
        assertTrue("\"D1\"" in teks("/api/admin/devices?email=${t.email}"))
        kirim("/api/admin/device-delete", d)
        // After the delete, a reset of the same device answers 404.
        assertEquals(404, kirim("/api/admin/device-reset", d))
    }

    @Test
    fun akunOcrDanLog() = ujiServer { t ->
        assertEquals(400, kirim("/api/admin/support-admin", """{"email":"s@x.id","nama":"S"}"""))
        kirim("/api/admin/support-admin", """{"email":"s@x.id","password":"p","nama":"S"}""")
        assertTrue("s@x.id" in teks("/api/admin/support-admins"))
        kirim("/api/admin/ocr-config?email=${t.email}", """{"rows":[{"apiKey":"k1"}]}""")
        assertTrue("agnes-3.0-flash" in teks("/api/admin/ocr-config?email=${t.email}"))
        AksiLogStore.catat(t.email, "hapus", "B1")
        // An entry written straight to AksiLogStore shows up through the admin endpoint.
        assertTrue("hapus" in teks("/api/admin/aksi-log?email=${t.email}&maxAgeDays=1"))
        kirim("/api/Auth/update-subscription", """{"email":"${t.email}","type":"pro","expired":"2030-05-05"}""")
        assertTrue("2030-05-05" in teks("/api/admin/tenants"))
        kirim("/api/admin/delete-tenant", """{"email":"${t.email}"}""")
        // Deleting the only tenant leaves the tenant list empty.
        assertEquals("[]", teks("/api/admin/tenants"))
    }
}
