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

fun jualRoutes(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) {}
fun simpanBeliBlock(beli: snr.keikopos.models.BeliTransactionDto, email: String, versiDasar: Long, db: snr.keikopos.db.KeikoDatabase, sisaAwalStore: SisaAwalStore): suspend () -> Unit = {}
fun snr.keikopos.db.KeikoDatabase.saldoOtoritatifSupplier(sisaAwalStore: SisaAwalStore, email: String, supplier: String) {}
suspend fun RoutingContext.jualHeadPagedGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.beliDetailGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.beliHeadPagedGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.autoDelete(registryService: RegistryService) = belumAda()
fun installRoutes_lambda_4_0_43(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_56(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_60(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_47(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_58(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_59(registryService: RegistryService, sisaAwalStore: SisaAwalStore, route: Route) { route.handle { belumAda() } }
