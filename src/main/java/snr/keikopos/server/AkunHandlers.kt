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

suspend fun RoutingContext.belumAda() = call.respond(HttpStatusCode.NotImplemented)

@kotlinx.serialization.Serializable
data class SupportTenant(
    val email: String, val uid: String, val nama: String, val namaToko: String,
    val type: String, val expired: String, val licenseToken: String,
)

fun callInterceptor(): suspend PipelineContext<Unit, PipelineCall>.(Unit) -> Unit = {}
fun syncOtpHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun emailOtpHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun verifyOtpHandler(rateLimiter: RateLimiter, otpService: OtpService, registryService: RegistryService): RoutingHandler = { belumAda() }
fun resetPasswordHandler(rateLimiter: RateLimiter, otpService: OtpService, registryService: RegistryService): RoutingHandler = { belumAda() }
fun refreshLicenseHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun supportLoginHandler(registryService: RegistryService, route: Route): RoutingHandler = { belumAda() }
fun supportRefreshHandler(registryService: RegistryService, route: Route): RoutingHandler = { belumAda() }
fun registrySeedHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun registrySyncHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun registryBatchHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun registryUploadHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
