package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

internal val logger = LoggerFactory.getLogger("snr.keikopos.server.Routes")

private const val BATAS_BARIS_RUTE_ARSIP = 20000L

internal fun pesanArsipTerlaluBesar(entity: String, jumlah: Long): String =
    "Tenant ini punya $jumlah baris $entity, sedangkan GET /api/$entity memuat SEMUANYA ke memori server " +
        "dan bisa menghabiskan heap (HTTP 500). Pakai jalur ringan: GET /api/$entity/Ids (hanya daftar id), " +
        "GET /api/$entity/Period?From=yyyy-MM-dd&To=yyyy-MM-dd (satu rentang), atau POST /api/$entity/HeadsByIds (hanya nota tertentu)."

/** Kirim OTP lewat gateway WhatsApp di latar belakang; kegagalan hanya dicetak. */
private fun deliverWhatsAppOtp(phone: String, otp: String, appName: String = "KeikoPOS") {
    CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
        val httpClient = HttpClient {
            install(ContentNegotiation) {
                json(Json { ignoreUnknownKeys = true })
            }
        }
        try {
            val resp = httpClient.post("https://otp-gateway.example/api/whatsapp/otp") {
                contentType(ContentType.Application.Json)
                accept(ContentType.Application.Json)
                setBody(mapOf("phone" to phone, "otp" to otp, "appName" to appName))
            }
            println("send-otp: WhatsApp OK utk $phone: HTTP ${resp.status.value}")
        } catch (e: Exception) {
            println("send-otp: WhatsApp gagal utk $phone: ${e.message}")
        } finally {
            httpClient.close()
        }
    }
}

internal fun cutoffFor(maxAgeDays: Long): Long =
    if (maxAgeDays <= 0) 0L else System.currentTimeMillis() - maxAgeDays * 24L * 60 * 60 * 1000L

/** IP klien yang asli walau server di belakang Cloudflare/reverse proxy. */
internal fun ApplicationCall.ipPemanggil(): String {
    val cf = request.headers["CF-Connecting-IP"]?.trim()
    if (!cf.isNullOrBlank()) return cf
    val xff = request.headers["X-Forwarded-For"]?.split(',')?.firstOrNull()?.trim()
    if (!xff.isNullOrBlank()) return xff
    return request.origin.remoteHost
}

internal val isyaratLog = LoggerFactory.getLogger("Isyarat")

private const val MAKS_NOTA_DETAIL_BATCH = 100
