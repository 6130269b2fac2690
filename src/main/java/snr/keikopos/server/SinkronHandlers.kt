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

suspend fun PipelineContext<Unit, PipelineCall>.interceptCall(registryService: RegistryService) {}
fun clientLogRoutes(route: Route, registryService: RegistryService) {}
fun aksiLogTenantRoutes(route: Route, registryService: RegistryService) {}
fun auditRoutes(route: Route, registryService: RegistryService) {}
suspend fun RoutingContext.statusGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.changesGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.jejakPushGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.oversellGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.usersGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.perusahaanGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.databaseDownloadGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.databaseUploadPost(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.hakAksesGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.hakAksesPost(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.perusahaanPost(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.syncBatchPost(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.dashboardGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.rekananSyncGet(registryService: RegistryService) = belumAda()
suspend fun RoutingContext.rekananBatchPost(registryService: RegistryService) = belumAda()
fun installRoutes_lambda_4_0_0(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_2(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_7(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_8(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_15(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_19(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_37(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_44(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_45(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_46(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_48(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_49(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_50(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_51(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_52(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_54(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_55(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_57(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_61(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_62(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_63(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_65(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_66(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_67(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_68(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_69(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_70(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_71(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_72(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_73(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_74(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_75(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_76(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_77(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_78(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_79(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_80(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
fun installRoutes_lambda_4_0_81(registryService: RegistryService, route: Route) { route.handle { belumAda() } }
