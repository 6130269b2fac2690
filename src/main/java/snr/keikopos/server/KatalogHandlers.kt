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
fun catalogListAllHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogListHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogByKodeHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogPageHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogPagedHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogFilteredHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogCountHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogTotalCountHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogKodeHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogCreateHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogBatchHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun catalogDeleteHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun barangKodeHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun barangBarcodeHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun barangCreateHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun barangBatchHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun barangBatchKodeHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun barangBatchCreateHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun byKodeHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun byBarcodeHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun byKodeBatchHandler(registryService: RegistryService): RoutingHandler = { belumAda() }
fun installRoutes_lambda_4_0_40(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_53(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_64(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
