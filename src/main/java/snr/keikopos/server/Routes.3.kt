package snr.keikopos.server

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.intercept
import io.ktor.server.routing.post

/**
 * The rate limiter is shared by send, verify and register; the two GET endpoints below take only
 * the registry service.
 */
private fun Route.otpRoutes(rateLimiter: RateLimiter, otpService: OtpService, registryService: RegistryService) {
    // Interceptors installed on a route run for that route and every child route, so this hook
    // wraps every endpoint in this group, not only the ones declared after it.
    intercept(ApplicationCallPipeline.Call, callInterceptor())
    post("/send-otp", sendOtpHandler(rateLimiter, otpService))
    get("/Sync", syncOtpHandler(registryService))
    get("/Email/{email}", emailOtpHandler(registryService))
    post("/verify-otp", verifyOtpHandler(rateLimiter, otpService, registryService))
    post("/register-with-otp", registerWithOtpHandler(rateLimiter, otpService, registryService))
}

/**
 * Only login and the two password-reset endpoints take the rate limiter. The subscription,
 * license, support and seed endpoints below reach the registry without it.
 */
private fun Route.accountRoutes(rateLimiter: RateLimiter, registryService: RegistryService, otpService: OtpService) {
    post("/login-master", loginMasterHandler(rateLimiter, registryService))
    post("/reset-password-request", resetPasswordRequestHandler(registryService, rateLimiter, otpService))
    post("/reset-password", resetPasswordHandler(rateLimiter, otpService, registryService))
    post("/update-subscription", updateSubscriptionHandler(registryService))
    post("/refresh-license", refreshLicenseHandler(registryService))
    // The handler gets this route scope as well as the service. Moving this registration into
    // another group changes the scope it receives.
    post("/support-login", supportLoginHandler(registryService, this))
    post("/support-refresh", supportRefreshHandler(registryService, this))
    post("/registry-seed", registrySeedHandler(registryService))
}

/**
 * otpRoutes also declares GET /Sync relative to its own parent. The two groups need different
 * mount prefixes, or both handlers end up on the same path.
 */
private fun Route.registrySyncRoute(registryService: RegistryService) {
    get("/Sync", registrySyncHandler(registryService))
}

private fun Route.registryBatchRoute(registryService: RegistryService) {
    post("/Batch", registryBatchHandler(registryService))
}

private fun Route.registryUploadRoute(registryService: RegistryService) {
    post("/Upload", registryUploadHandler(registryService))
}

// Each table route group exposes only a batch upload endpoint with its own handler.
private fun Route.tableBatchRoute1(registryService: RegistryService) {
    post("/Batch", tableBatchHandler1(registryService))
}

private fun Route.tableBatchRoute2(registryService: RegistryService) {
    post("/Batch", tableBatchHandler2(registryService))
}

private fun Route.tableBatchRoute3(registryService: RegistryService) {
    post("/Batch", tableBatchHandler3(registryService))
}

private fun Route.tableBatchRoute4(registryService: RegistryService) {
    post("/Batch", tableBatchHandler4(registryService))
}

private fun Route.tableBatchRoute5(registryService: RegistryService) {
    post("/Batch", tableBatchHandler5(registryService))
}

private fun Route.tableBatchRoute6(registryService: RegistryService) {
    post("/Batch", tableBatchHandler6(registryService))
}

private fun Route.tableBatchRoute7(registryService: RegistryService) {
    post("/Batch", tableBatchHandler7(registryService))
}

private fun Route.tableBatchRoute8(registryService: RegistryService) {
    post("/Batch", tableBatchHandler8(registryService))
}

private fun Route.tableBatchRoute9(registryService: RegistryService) {
    post("/Batch", tableBatchHandler9(registryService))
}

private fun Route.tableBatchRoute10(registryService: RegistryService) {
    post("/Batch", tableBatchHandler10(registryService))
}

private fun Route.tableBatchRoute11(registryService: RegistryService) {
    post("/Batch", tableBatchHandler11(registryService))
}

private fun Route.tableBatchRoute12(registryService: RegistryService) {
    post("/Batch", tableBatchHandler12(registryService))
}

private fun Route.tableBatchRoute13(registryService: RegistryService) {
    post("/Batch", tableBatchHandler13(registryService))
}

private fun Route.tableBatchRoute14(registryService: RegistryService) {
    post("/Batch", tableBatchHandler14(registryService))
}

private fun Route.tableBatchRoute15(registryService: RegistryService) {
    post("/Batch", tableBatchHandler15(registryService))
}

private fun Route.tableBatchRoute16(registryService: RegistryService) {
    post("/Batch", tableBatchHandler16(registryService))
}

private fun Route.tableBatchRoute17(registryService: RegistryService) {
    post("/Batch", tableBatchHandler17(registryService))
}

private fun Route.tableBatchRoute18(registryService: RegistryService) {
    post("/Batch", tableBatchHandler18(registryService))
}

private fun Route.tableBatchRoute19(registryService: RegistryService) {
    post("/Batch", tableBatchHandler19(registryService))
}

private fun Route.tableBatchRoute20(registryService: RegistryService) {
    post("/Batch", tableBatchHandler20(registryService))
}

private fun Route.tableBatchRoute21(registryService: RegistryService) {
    post("/Batch", tableBatchHandler21(registryService))
}

private fun Route.tableBatchRoute22(registryService: RegistryService) {
    post("/Batch", tableBatchHandler22(registryService))
}

private fun Route.tableBatchRoute23(registryService: RegistryService) {
    post("/Batch", tableBatchHandler23(registryService))
}

private fun Route.tableBatchRoute24(registryService: RegistryService) {
    post("/Batch", tableBatchHandler24(registryService))
}

private fun Route.tableBatchRoute25(registryService: RegistryService) {
    post("/Batch", tableBatchHandler25(registryService))
}

private fun Route.tableBatchRoute26(registryService: RegistryService) {
    post("/Batch", tableBatchHandler26(registryService))
}

private fun Route.tableBatchRoute27(registryService: RegistryService) {
    post("/Batch", tableBatchHandler27(registryService))
}

private fun Route.tableBatchRoute28(registryService: RegistryService) {
    post("/Batch", tableBatchHandler28(registryService))
}

private fun Route.tableBatchRoute29(registryService: RegistryService) {
    post("/Batch", tableBatchHandler29(registryService))
}

private fun Route.tableBatchRoute30(registryService: RegistryService) {
    post("/Batch", tableBatchHandler30(registryService))
}

/**
 * A get or post with no path binds to this group's own path, so the list-all handler and the
 * create handler at line 174 answer at the prefix itself.
 */
private fun Route.catalogRoutes(registryService: RegistryService) {
    get(catalogListAllHandler(registryService))
    get("/VList", catalogListHandler(registryService))
    get("/VByKode/{kode}", catalogByKodeHandler(registryService))
    post("/KatalogHalaman", catalogPageHandler(registryService))
    get("/Paged", catalogPagedHandler(registryService))
    get("/Filtered", catalogFilteredHandler(registryService))
    get("/Count", catalogCountHandler(registryService))
    get("/TotalCount", catalogTotalCountHandler(registryService))
    get("/Kode/{kode}", catalogKodeHandler(registryService))
    post(catalogCreateHandler(registryService))
    post("/Batch", catalogBatchHandler(registryService))
    // The {id} parameter only competes with other DELETE routes; GET /Kode/{kode} and GET
    // /VByKode/{kode} are separate because their literal first segments differ.
    delete("/{id}", catalogDeleteHandler(registryService))
}

/**
 * The POST without a path creates at the group root, and /Batch takes many records in one request.
 */
private fun Route.barangRoutes(registryService: RegistryService) {
    get("/Barang/{kode}", barangKodeHandler(registryService))
    get("/Barcode/{barcode}", barangBarcodeHandler(registryService))
    post(barangCreateHandler(registryService))
    post("/Batch", barangBatchHandler(registryService))
}

private fun Route.barangBatchRoutes(registryService: RegistryService) {
    get("/Barang/{kode}", barangBatchKodeHandler(registryService))
    post("/Batch", barangBatchCreateHandler(registryService))
}

/**
 * ByKode and ByBarcode carry no path parameter, unlike the barang group, so their lookup values
 * must come from elsewhere in the request.
 */
private fun Route.byKodeRoutes(registryService: RegistryService) {
    get("/ByKode", byKodeHandler(registryService))
    get("/ByBarcode", byBarcodeHandler(registryService))
    post("/Batch", byKodeBatchHandler(registryService))
}
