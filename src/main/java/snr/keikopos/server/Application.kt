/*
 * Starts a Netty Ktor server on the port returned by `setting`, which checks a JVM property first,
 * then an environment variable, then the defaults in `bawaan`. The module creates the data folder
 * and installs JSON content negotiation and WebSockets. It builds the registry and renewal
 * services on that folder and passes them to `installRoutes`, together with new OTP, OCR and help
 * proxy services.
 */
package snr.keikopos.server

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.json.Json
import java.io.File

/**
 * These defaults apply only when no property or environment variable overrides them; for example,
 * "keikopos.port" with no override resolves to "8080".
 */
private val bawaan = mapOf(
    "keikopos.port" to "8080",
    "keikopos.data" to "data",
    "keikopos.pusatUrl" to "https://pos-vendor.example",
    "keikopos.otpUrl" to "https://otp-gateway.example",
)

/** Setelan: properti JVM, else variabel lingkungan (KEIKOPOS_PORT), else bawaan. */
fun setting(nama: String): String? =
    System.getProperty(nama) ?: System.getenv(nama.uppercase().replace('.', '_')) ?: bawaan[nama]

fun main() {
    // The `!!` cannot fail here because `bawaan` has a port default, but a non-numeric override
    // throws NumberFormatException at startup.
    embeddedServer(Netty, port = setting("keikopos.port")!!.toInt(), module = Application::module).start(wait = true)
}

fun Application.module() {
    // A relative value such as the default "data" is resolved against the working directory;
    // `mkdirs` creates it when it is missing.
    val baseDir = File(setting("keikopos.data")!!).apply { mkdirs() }
    // `ignoreUnknownKeys` lets clients send extra fields. `encodeDefaults` writes default-valued
    // properties into responses.
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
    install(WebSockets)
    val registryService = RegistryService(baseDir)
    val renewalService = RenewalService(baseDir)
    routing {
        installRoutes(registryService, OtpService(), baseDir, renewalService, OcrProxyService(), HelpProxyService())
    }
}
