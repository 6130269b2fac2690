package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.PipelineCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import io.ktor.util.pipeline.PipelineContext

// BELUM ADA: diisi oleh issue-nya; sampai itu setiap handler di sini menjawab 501.

class OcrProxyService {
    @kotlinx.serialization.Serializable
    data class OcrRequest(val email: String? = null, val image: String = "", val mediaType: String = "image/jpeg")
    @kotlinx.serialization.Serializable
    data class OcrResponse(val success: Boolean, val items: List<kotlinx.serialization.json.JsonObject> = emptyList(), val error: String? = null)
    @kotlinx.serialization.Serializable
    data class OcrConfigInput(val id: String? = null, val apiKey: String = "", val model: String? = null, val providers: String? = null, val baseUrl: String? = null, val isActive: Boolean? = null)
    @kotlinx.serialization.Serializable
    data class OcrConfigListRequest(val rows: List<OcrConfigInput> = emptyList())
    suspend fun extractItems(image: String, apiKey: String, model: String, providers: List<String>, baseUrl: String, mediaType: String): OcrResponse = OcrResponse(false, error = "belum ada")
}

class HelpProxyService {
    @kotlinx.serialization.Serializable
    data class HelpAskRequest(val email: String? = null, val question: String = "", val context: String? = null)
    @kotlinx.serialization.Serializable
    data class HelpAskResponse(val success: Boolean, val answer: String? = null, val error: String? = null)
    suspend fun ask(question: String, context: String?, apiKey: String, model: String, providers: List<String>, baseUrl: String): HelpAskResponse = HelpAskResponse(false, error = "belum ada")
}
