/*
 * Sends OCR images and help questions to an OpenAI-style chat-completions endpoint through
 * `tanyaModel`. That function builds the request, requires a successful HTTP status, and extracts
 * the first choice's message content. OcrProxyService sends the image as a data URL with a fixed
 * instruction and expects JSON with an "items" array. HelpProxyService sends the question, with
 * any context as the system message. Both return a response with success = false and an error text
 * instead of throwing.
 */
package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.*

/** Satu panggilan chat-completions gaya OpenAI; hasilnya `choices[0].message.content` atau alasan gagal. */
private suspend fun tanyaModel(baseUrl: String, apiKey: String, model: String, providers: List<String>, sistem: String?, isi: JsonElement): Result<String> =
    runCatching {
        // A new CIO client is created for each call and closed by `use` afterwards.
        HttpClient(CIO).use { client ->
            val res = client.post(baseUrl) {
                bearerAuth(apiKey)
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("model", model)
                    putJsonArray("messages") {
                        // The system message is added only when `sistem` is non-null.
                        sistem?.let { addJsonObject { put("role", "system"); put("content", it) } }
                        // Content is a plain string for help and an array of image parts for OCR.
                        addJsonObject { put("role", "user"); put("content", isi) }
                    }
                    // Providers are listed in the given order; an empty list still sends an empty
                    // "order" array.
                    putJsonObject("provider") { putJsonArray("order") { providers.forEach { add(it) } } }
                }.toString())
            }
            val teks = res.bodyAsText()
            // A non-2xx status throws with the status code and up to 200 characters of the body.
            // `runCatching` turns that into a failed Result.
            check(res.status.isSuccess()) { "HTTP ${res.status.value}: ${teks.take(200)}" }
            // Safe casts send any unexpected shape to the error below rather than to a cast
            // exception. A non-array "choices" still throws inside runCatching.
            val pesan = (Json.parseToJsonElement(teks) as? JsonObject)?.get("choices")?.jsonArray?.firstOrNull()?.jsonObject?.get("message")
            (pesan as? JsonObject)?.get("content")?.jsonPrimitive?.content ?: error("Jawaban tanpa choices[0].message.content")
        }
    }

/**
 * Falls back to `toString()` when the exception has no message.
 */
private fun Throwable.alasan() = message ?: toString()

class OcrProxyService {
    @kotlinx.serialization.Serializable
    data class OcrRequest(val email: String? = null, val image: String = "", val mediaType: String = "image/jpeg")
    @kotlinx.serialization.Serializable
    data class OcrResponse(val success: Boolean, val items: List<kotlinx.serialization.json.JsonObject> = emptyList(), val error: String? = null)
    @kotlinx.serialization.Serializable
    data class OcrConfigInput(val id: String? = null, val apiKey: String = "", val model: String? = null, val providers: String? = null, val baseUrl: String? = null, val isActive: Boolean? = null)
    @kotlinx.serialization.Serializable
    data class OcrConfigListRequest(val rows: List<OcrConfigInput> = emptyList())

    // `image` must already be Base64 text; it is not encoded here.
    suspend fun extractItems(image: String, apiKey: String, model: String, providers: List<String>, baseUrl: String, mediaType: String): OcrResponse {
        val gambar = buildJsonArray {
            // For example, "image/png" produces "data:image/png;base64," followed by the image
            // text.
            addJsonObject { put("type", "image_url"); putJsonObject("image_url") { put("url", "data:$mediaType;base64,$image") } }
        }
        return tanyaModel(baseUrl, apiKey, model, providers, PERINTAH, gambar)
            .mapCatching { isi ->
                val items = (runCatching { Json.parseToJsonElement(isi) }.getOrNull() as? JsonObject)?.get("items") as? JsonArray
                // A non-object element in items makes `jsonObject` throw, which `mapCatching`
                // turns into a failure.
                items?.map { it.jsonObject } ?: error("Jawaban bukan JSON {\"items\":[…]}: ${isi.take(200)}")
            }
            .fold({ OcrResponse(true, it) }, { OcrResponse(false, error = it.alasan()) })
    }

    private companion object {
        const val PERINTAH = "Baca daftar barang pada gambar nota ini. Jawab hanya JSON {\"items\":[{\"nama\":\"...\",\"qty\":1}]}."
    }
}

class HelpProxyService {
    @kotlinx.serialization.Serializable
    data class HelpAskRequest(val email: String? = null, val question: String = "", val context: String? = null)
    @kotlinx.serialization.Serializable
    data class HelpAskResponse(val success: Boolean, val answer: String? = null, val error: String? = null)

    /**
     * The context becomes the system message and the question the user content.
     */
    suspend fun ask(question: String, context: String?, apiKey: String, model: String, providers: List<String>, baseUrl: String): HelpAskResponse =
        tanyaModel(baseUrl, apiKey, model, providers, context, JsonPrimitive(question))
            .fold({ HelpAskResponse(true, it) }, { HelpAskResponse(false, error = it.alasan()) })
}
