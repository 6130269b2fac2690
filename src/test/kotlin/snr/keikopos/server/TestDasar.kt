/*
 * Shared fixtures: ujiServer runs a test block against the real module, on a fresh data folder,
 * with one registered tenant. json sets a JSON body and, optionally, a bearer token.
 */
package snr.keikopos.server

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files

data class Tenant(val email: String, val token: String)

/** module() asli di atas folder data baru, dengan satu tenant terdaftar lewat RegistryService. */
fun ujiServer(blok: suspend ApplicationTestBuilder.(Tenant) -> Unit) = testApplication {
    /**
     * Each call uses a new temporary folder, so tests share no data files.
     */
    System.setProperty("keikopos.data", Files.createTempDirectory("keikopos").toString())
    application { module() }
    /**
     * The application is started explicitly, so register runs against a running module and not
     * lazily at the first request.
     */
    startApplication()
    val user = RegistryService.aktif.register("toko@contoh.id", "rahasia", "Toko", "0812", "pro", "2099-01-01")
    blok(Tenant(user.email!!, createAuthToken(user)))
}

/** Badan JSON dan token Bearer tenant. */
fun HttpRequestBuilder.json(tenant: Tenant?, badan: String) {
    // A null tenant sends no Authorization header, which the tests use for their 401 checks.
    tenant?.let { bearerAuth(it.token) }
    contentType(ContentType.Application.Json)
    setBody(badan)
}
