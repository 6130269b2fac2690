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

fun adminInterceptor(): suspend PipelineContext<Unit, PipelineCall>.(Unit) -> Unit = {}
fun renewalInterceptor(): suspend PipelineContext<Unit, PipelineCall>.(Unit) -> Unit = {}
fun aksiLogAdminRoutes(route: Route) {}

class RenewalService(baseDir: java.io.File)
fun loginHandler(): RoutingHandler = { belumAda() }
fun tenantsHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun supportAdminsHandler(): RoutingHandler = { belumAda() }
fun supportAdminCreateHandler(): RoutingHandler = { belumAda() }
fun updateSubscriptionHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun deleteTenantHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun ocrConfigSaveHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun ocrConfigHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun devicesHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun deviceDeleteHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun deviceResetHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun renewalRequestHandler(registryService: RegistryService, renewalService: RenewalService): RoutingHandler = { belumAda() }
fun renewalStatusHandler(renewalService: RenewalService): RoutingHandler = { belumAda() }
fun renewalListHandler(renewalService: RenewalService): RoutingHandler = { belumAda() }
fun renewalDetailHandler(renewalService: RenewalService): RoutingHandler = { belumAda() }
fun renewalApproveHandler(renewalService: RenewalService, registryService: RegistryService): RoutingHandler = { belumAda() }
fun renewalRejectHandler(renewalService: RenewalService): RoutingHandler = { belumAda() }
fun renewalStatsHandler(renewalService: RenewalService): RoutingHandler = { belumAda() }
