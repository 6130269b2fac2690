/*
 * Exercises the account endpoints: OTP registration, login lockout, password reset, license
 * refresh, support login and the registry routes that need the admin key. Every test runs inside
 * ujiServer, which registers one tenant. Each test instance starts a small local HTTP server that
 * queues every OTP request body it receives. otp() takes the oldest queued body, so a test must
 * trigger a send before calling it.
 */
package snr.keikopos.server

import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * TOKO is an unclosed JSON prefix holding the registered tenant's email. Callers append more
 * fields, or just "}", to finish the object.
 */
private const val TOKO = """{"email":"toko@contoh.id""""

class AkunTest {
    private val kiriman = LinkedBlockingQueue<String>()

    init {
        // Port 0 lets the OS choose a free port, which is then read back from s.address.
        val s = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply { start() }
        // Every body is queued as text and answered with 200 and no response body (length -1).
        s.createContext("/") { kiriman += it.requestBody.readAllBytes().decodeToString(); it.sendResponseHeaders(200, -1); it.close() }
        // The property is set in the constructor, so it is in place before ujiServer starts the
        // application inside any test body.
        System.setProperty("keikopos.otpUrl", "http://localhost:${s.address.port}")
    }

    /**
     * poll waits up to 9 seconds; if nothing arrives, the !! throws and the test fails. The first
     * run of six digits in the body is the code.
     */
    private fun otp() = Regex("\\d{6}").find(kiriman.poll(9, java.util.concurrent.TimeUnit.SECONDS)!!)!!.value
    /**
     * The token is cut out of the body with a regex on the first "token" string field, not by
     * parsing JSON.
     */
    private suspend fun HttpResponse.token() = Regex("\"token\":\"([^\"]+)").find(bodyAsText())!!.groupValues[1]
    private suspend fun ApplicationTestBuilder.kirim(url: String, badan: String, t: Tenant? = null) = client.post("/api/$url") { json(t, badan) }
    /**
     * Returns only the status code, which is all the lockout and reset tests compare.
     */
    private suspend fun ApplicationTestBuilder.login(pw: String) = kirim("Auth/login-master", """$TOKO,"password":"$pw"}""").status.value

    @Test
    fun daftarDenganOtp() = ujiServer {
        kirim("UsersMaster/send-otp", """{"email":"b@contoh.id","phone":"0811"}""")
        val daftar = """{"email":"b@contoh.id","password":"pw","otp":"%s"}"""
        val kode = otp()
        // The wrong code is refused with 400, and the real code still registers afterwards, so a
        // failed attempt does not use up the code.
        assertEquals(400, kirim("UsersMaster/register-with-otp", daftar.format("x")).status.value)
        val token = kirim("UsersMaster/register-with-otp", daftar.format(kode)).token()
        // The new account's token syncs its own email, but reading another tenant's email with it
        // gives 401.
        assertTrue("trial" in client.get("/api/UsersMaster/Sync?email=b@contoh.id") { bearerAuth(token) }.bodyAsText())
        assertEquals(401, client.get("/api/UsersMaster/Email/toko@contoh.id") { bearerAuth(token) }.status.value)
    }

    @Test
    fun loginSalahLaluDibatasi() = ujiServer { t ->
        client.post("/${t.email}/api/HakAkses") { json(t, """{"branch":"PUSAT","username":"k","bolehJual":1}""") }
        assertTrue(""""bolehJual":1""" in kirim("Auth/login-master", """$TOKO,"password":"rahasia"}""").bodyAsText())
        // Four wrong passwords each get 401; the fifth attempt is refused with 429 even though its
        // password is correct.
        repeat(4) { assertEquals(401, login("salah")) }
        assertEquals(429, login("rahasia"))
    }

    @Test
    fun resetPassword() = ujiServer {
        kirim("Auth/reset-password-request", "$TOKO}")
        val kode = otp()
        assertEquals(400, kirim("Auth/reset-password", """$TOKO,"otp":"x","password":"baru"}""").status.value)
        assertEquals(200, kirim("Auth/reset-password", """$TOKO,"otp":"$kode","password":"baru"}""").status.value)
        // After the reset, the old password gives 401 and the new one gives 200.
        assertEquals(401, login("rahasia"))
        assertEquals(200, login("baru"))
    }

    @Test
    fun lisensi() = ujiServer { t ->
        assertTrue(""""type":"pro","expired":"2099-01-01"""" in kirim("Auth/refresh-license", "$TOKO}", t).bodyAsText())
        // The same request without a bearer token gives 401.
        assertEquals(401, kirim("Auth/refresh-license", "$TOKO}").status.value)
    }

    @Test
    fun supportLogin() = ujiServer { t ->
        RegistryService.aktif.addSupportAdmin("cs@contoh.id", "cs", "CS")
        val cs = """{"email":"cs@contoh.id","password":"cs"}"""
        // The replace matches only the closing "cs"} of the password, so the email keeps its text
        // and only the password becomes x.
        assertEquals(401, kirim("Auth/support-login", cs.replace("\"cs\"}", "\"x\"}")).status.value)
        val token = kirim("Auth/support-login", cs).token()
        // support-refresh accepts the support token and returns the tenant's email. The tenant's
        // own token gets 401 there.
        assertTrue("toko@contoh.id" in kirim("Auth/support-refresh", cs, t.copy(token = token)).bodyAsText())
        assertEquals(401, kirim("Auth/support-refresh", "$TOKO}", t).status.value)
    }

    @Test
    fun registryButuhKunciAdmin() = ujiServer {
        val seed = """[{"email":"s@contoh.id","password":"x"}]"""
        // While keikopos.adminKey is unset, seeding is refused with 401.
        assertEquals(401, kirim("Auth/registry-seed", seed).status.value)
        System.setProperty("keikopos.adminKey", "k")
        // k is a reusable request block that adds the header. It is passed directly to get and
        // called inside the post blocks.
        val k: HttpRequestBuilder.() -> Unit = { header("X-Admin-Key", "k") }
        // finally clears the key, so later tests run without it.
        try {
            assertTrue("\"count\":1" in client.post("/api/Auth/registry-seed") { k(); json(null, seed) }.bodyAsText())
            assertTrue("s@contoh.id" in client.get("/api/Registry/Sync?since=0", k).bodyAsText())
            // A body of plain text repeated 99 times is refused with 400.
            assertEquals(400, client.post("/api/Registry/Upload") { k(); setBody("bukan sqlite".repeat(99)) }.status.value)
        } finally { System.clearProperty("keikopos.adminKey") }
    }
}
