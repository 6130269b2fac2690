/*
 * Registers the server's HTTP routes. They serve the landing page and its assets, a health check,
 * and tenant database uploads. They also forward OCR and help questions to AI providers using
 * per-email configs, and pass activation and WhatsApp requests through to a central service. Most
 * handlers check a bearer token against the email, either with verifyAuthToken or with
 * call.requireValidAuth. Each handler then answers with a JSON body. The login-master and
 * register-with-otp handlers share respondBootstrapLogin, so both answer with the same bootstrap
 * payload.
 */
package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.http.content.staticFiles
import io.ktor.server.http.content.staticResources
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingHandler
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import snr.keikopos.db.periksaIntegritas
import snr.keikopos.models.GenericResponse
import snr.keikopos.models.LoginBootstrapResponse
import snr.keikopos.models.LoginRequest
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.models.toModel

/**
 * Wires every route onto the receiver. The OCR, OCR config and help routes are only registered
 * when ocrProxyService is non-null. Opening AksiLogStore and building sisaAwalStore and
 * rateLimiter happen once, at install time, so every request shares them.
 */
fun Route.installRoutes(
    registryService: RegistryService,
    otpService: OtpService,
    baseDir: File, 
    renewalService: RenewalService,
    ocrProxyService: OcrProxyService? = null,
    helpProxyService: HelpProxyService? = null
) {
    // Log aksi (audit trail) disimpan di aksi-log.db di baseDir.
    AksiLogStore.buka(File(baseDir, "aksi-log.db"))
    // This store is only handed to the nested email-scoped routes further down.
    val sisaAwalStore = SisaAwalStore(baseDir)
    // Pembatas laju untuk route UsersMaster dan Auth.
    val rateLimiter = RateLimiter()

    // Landing page: pakai landing/index.html eksternal bila ada, fallback ke resource
    // bundle (`web/landing/index.html`).
    get("/") {
        // The path is relative to the process working directory, so the external override only
        // applies when the server starts from the folder that contains landing/.
        val fileEksternal = File("landing", "index.html")
        val landing = when {
            // The external file takes priority. The classpath copy is read only when it is absent,
            // and that lookup yields null when the resource is missing too.
            fileEksternal.isFile -> fileEksternal.readBytes()
            else -> this::class.java.classLoader.getResourceAsStream("web/landing/index.html")?.readBytes()
        }
        // With neither source available, the route still answers 200 with a plain text message.
        if (landing != null) {
            call.respondBytes(landing, ContentType.Text.Html)
        } else {
            call.respondText("KeikoPOS Ktor Server is running")
        }
    }

    // Aset landing page: folder eksternal `landing/assets` bila ada, fallback ke aset classpath.
    val folderAsetEksternal = File("landing", "assets")
    // The folder is checked once, when the routes are installed. A folder created after startup is
    // not picked up until the routes are installed again.
    if (folderAsetEksternal.isDirectory) {
        staticFiles("/assets", folderAsetEksternal)
    } else {
        staticResources("/assets", "web/landing/assets")
    }

    // Health check
    get("/api/health") {
        // Sets the status before responding, so the map goes out as 200.
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "ok"))
    }

    // Endpoint admin
    route("/api/admin") {
        // Admin endpoints live under /api/admin and only receive the registry service.
        adminRoutes(registryService)
    }

    // Endpoint renewal
    route("/api/renewal") {
        // Renewal endpoints get both the registry and renewal services.
        renewalRoutes(registryService, renewalService)
    }

    // Upload database - atomic swap + integrity check + backup
    post("/api/upload-database") {
        // The tenant is chosen only by this query parameter, and the token below must match it.
        val email = call.request.queryParameters["email"]
            ?: return@post call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Email is required"))
        
        // A missing header becomes an empty string, so verifyAuthToken decides the outcome rather
        // than a separate 401 branch.
        val authHeader = call.request.headers["Authorization"] ?: ""
        // Strips a leading "Bearer " and surrounding spaces, for example "Bearer abc " becomes
        // "abc".
        val authToken = authHeader.removePrefix("Bearer ").trim()
        if (!verifyAuthToken(authToken, email)) {
            return@post call.respond(HttpStatusCode.Unauthorized, GenericResponse(false, "Unauthorized"))
        }
        
        val sanitizedEmail = email.replace("@", "_").replace(".", "_")
        
        // Per-tenant folder organization
        val tenantFolder = File(baseDir, sanitizedEmail)
        if (!tenantFolder.exists()) tenantFolder.mkdirs()
        
        // The staging file is created inside the tenant folder, so the later rename stays on the
        // same filesystem as the live file.
        val stagingFile = File.createTempFile("keikopos_staging", ".db", tenantFolder)
        if (stagingFile.exists()) stagingFile.delete()
        
        try {
            // Every file part is streamed into the same staging file. Non-file parts are only
            // disposed.
            val multipart = call.receive<MultiPartData>()
            var fileReceived = false
            
            // Write via ByteReadChannel (suspend-safe, no blocking before suspend)
            multipart.forEachPart { part ->
                if (part is PartData.FileItem) {
                    part.provider().copyAndClose(stagingFile.writeChannel())
                    fileReceived = true
                }
                part.dispose()
            }
            
            // Rejects requests that had no file part at all. The empty staging file is left in
            // place here.
            if (!fileReceived) {
                return@post call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "No file found in multipart request"))
            }
            
            // The size is read before the swap, because the staging file no longer exists under
            // this name afterwards.
            val fileSize = stagingFile.length()
            if (fileSize == 0L) {
                stagingFile.delete()
                return@post call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Uploaded file is empty (0 bytes)"))
            }
            
            // Integrity check menggunakan Room (staging sudah ada di disk)
            try {
                // periksaIntegritas signals failure by throwing. Its message is logged and
                // returned to the client, and the staging file is removed so the live database
                // stays untouched.
                periksaIntegritas(stagingFile)
            } catch (e: Exception) {
                val errorMsg = e.message ?: "Unknown error during integrity check"
                logger.warn("Integrity check failed for {}: {}", email, errorMsg)
                stagingFile.delete()
                return@post call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Database integrity check failed: $errorMsg"))
            }
            
            // Atomic Swap
            registryService.closeTenantDb(email)
            
            // Runs after closeTenantDb, so the live file is moved while the registry holds no open
            // handle on it.
            val liveFile = File(tenantFolder, "keikopos.db")
            if (liveFile.exists()) {
                // Each upload leaves a timestamped backup, for example
                // keikopos_backup_1700000000000.db. Old backups are not pruned here.
                val backupFile = File(tenantFolder, "keikopos_backup_${System.currentTimeMillis()}.db")
                // If renaming fails, the backup is made by copy and delete instead.
                if (!liveFile.renameTo(backupFile)) {
                    liveFile.copyTo(backupFile, overwrite = true)
                    liveFile.delete()
                }
            }
            // The staging file is moved into place the same way: a rename first, then copy and
            // delete as the fallback.
            val swapped = stagingFile.renameTo(liveFile)
            if (!swapped) {
                stagingFile.copyTo(liveFile, overwrite = true)
                stagingFile.delete()
            }
            
            // Integer division truncates, so a 1,536-byte upload is reported as 1 KB and anything
            // under 1,024 bytes as 0 KB.
            logger.info("[{}] DB Swapped ({} KB)", email, fileSize/1024)
            call.respond(HttpStatusCode.OK, GenericResponse(true, "Database uploaded and swapped successfully (${fileSize/1024} KB)"))
        } catch (e: Exception) {
            // Any unexpected failure is logged twice, as a short message and then with the stack
            // trace. The staging file is deleted and the client gets a 500.
            logger.error("Critical upload failure for {}: {}", email, e.message)
            logger.error("Upload failure details:", e)
            stagingFile.delete()
            call.respond(HttpStatusCode.InternalServerError, GenericResponse(false, "Upload failed: ${e.message}"))
        }
    }

    // UsersMaster endpoints
    route("/api/UsersMaster") {
        // OTP handlers share the same rateLimiter instance as the Auth routes.
        otpRoutes(rateLimiter, otpService, registryService)
    }

    // Auth endpoints
    route("/api/Auth") {
        // Auth handlers, built with the same rate limiter, registry and OTP service.
        accountRoutes(rateLimiter, registryService, otpService)
    }

    // Registry endpoints (admin)
    route("/api/Registry") {
        // All three registry routes are registered under /api/Registry in this order.
        registrySyncRoute(registryService)
        registryBatchRoute(registryService)
        registryUploadRoute(registryService)
    }

    // Email-based endpoints
    route("/{email}") {
        // Calls the two-argument installRoutes overload, which receives the email path segment and
        // the shared sisaAwalStore.
        installRoutes(registryService, sisaAwalStore)
    }

    // OCR proxy — API key diambil dari config di server, tidak dikirim ke client.
    if (ocrProxyService != null) {
        // Registered only when ocrProxyService exists.
        post("/api/Ocr/extract") {
            try {
                val req = call.receive<OcrProxyService.OcrRequest>()
                // A missing email becomes "", and requireValidAuth decides whether that passes.
                val email = req.email ?: ""
                if (!call.requireValidAuth(email)) return@post call.respond(HttpStatusCode.Unauthorized, OcrProxyService.OcrResponse(false, error = "Unauthorized"))

                // Ambil semua config OCR (dicoba berurutan sampai ada yang berhasil)
                val configs = registryService.getOcrConfigs(email)
                // An empty config list gives 400 before any provider is called.
                if (configs.isEmpty()) {
                    return@post call.respond(HttpStatusCode.BadRequest,
                        OcrProxyService.OcrResponse(false, error = "OCR API key belum dikonfigurasi. Hubungi admin atau set API key di Settings."))
                }

                // Coba tiap config sampai berhasil
                var lastError: String? = null
                // Configs are tried in the order getOcrConfigs returns them. The first success is
                // sent back and ends the handler.
                for (config in configs) {
                    val apiKey = config.apiKey
                    // Configs with a null or blank key are skipped without touching lastError. If
                    // every key is blank, the generic failure message is used.
                    if (apiKey.isNullOrBlank()) continue
                    // Turns the comma list into clean names, for example " A, ,B" becomes ["A",
                    // "B"].
                    val providers = config.providers.split(",").map { it.trim() }.filter { it.isNotBlank() }
                    val result = ocrProxyService.extractItems(req.image, apiKey, config.model, providers, config.baseUrl, req.mediaType)
                    if (result.success) {
                        call.respond(result); return@post
                    }
                    // Only the most recent failure is kept, so earlier errors are dropped from the
                    // final response.
                    lastError = result.error
                    // Log gagal dan lanjut ke config berikutnya
                    println("[OcrRoute] Config ${config.id} (${config.providers}) gagal: ${result.error} — coba config berikutnya")
                }
                // When every config fails, the response keeps the default 200 status and carries
                // success=false.
                call.respond(OcrProxyService.OcrResponse(false, error = lastError ?: "Semua config OCR gagal"))
            } catch (e: Exception) {
                // Thrown exceptions, including body parse errors from receive, become a 500 whose
                // error text carries the exception message.
                call.respond(HttpStatusCode.InternalServerError,
                    OcrProxyService.OcrResponse(false, error = "Server error: ${e.message}"))
            }
        }

        // Simpan config OCR per email (butuh token auth).
        post("/api/Ocr/config") {
            try {
                val req = call.receive<OcrProxyService.OcrConfigListRequest>()
                // Unlike the extract route, the email comes from the query string, not the body.
                val email = call.request.queryParameters["email"]
                    ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Email diperlukan (query param)"))
                // A missing header here returns 401 at once, while an empty bearer value still
                // goes through verifyAuthToken.
                val authHeader = call.request.headers["Authorization"]
                if (authHeader == null) return@post call.respond(HttpStatusCode.Unauthorized)
                val token = authHeader.removePrefix("Bearer ").trim()
                if (!verifyAuthToken(token, email)) {
                    return@post call.respond(HttpStatusCode.Unauthorized)
                }

                // Simpan list config OCR (nilai kosong diisi default)
                val rows = req.rows.map { r ->
                    RegistryService.OcrConfigRow(
                        id = r.id ?: "", apiKey = r.apiKey,
                        model = r.model ?: "agnes/agnes-3.0-flash",
                        providers = r.providers ?: "Agnes",
                        baseUrl = r.baseUrl ?: "https://ai.pos-vendor.example/v1/chat/completions",
                        isActive = r.isActive ?: true
                    )
                }
                // The whole mapped list is handed over in one call for this email.
                registryService.replaceOcrConfigs(email, rows)
                // Reports the number of rows sent, for example "(3 baris)" for a three-row
                // request.
                call.respond(HttpStatusCode.OK, mapOf("status" to "success", "message" to "OCR config disimpan (${rows.size} baris)"))
            } catch (e: Exception) {
                // The response map carries a null error value when the exception has no message.
                call.respond(HttpStatusCode.InternalServerError, mapOf("error" to e.message))
            }
        }

        // Help AI proxy — memakai config AI yang sama dengan OCR.
        post("/api/Help/ask") {
            try {
                // This route lives inside the OCR block, so it exists only when the OCR proxy is
                // configured. It still answers 503 when the help service itself is missing.
                if (helpProxyService == null) {
                    return@post call.respond(HttpStatusCode.ServiceUnavailable, HelpProxyService.HelpAskResponse(success = false, error = "Help AI proxy tidak aktif di server ini."))
                }
                val req = call.receive<HelpProxyService.HelpAskRequest>()
                val email = req.email ?: ""
                if (!call.requireValidAuth(email)) return@post call.respond(HttpStatusCode.Unauthorized, HelpProxyService.HelpAskResponse(false, error = "Unauthorized"))
                // Reads the same per-email configs as the OCR route, so saving OCR config also
                // changes which AI the help route uses.
                val configs = registryService.getOcrConfigs(email)
                if (configs.isEmpty()) {
                    return@post call.respond(HttpStatusCode.BadRequest, HelpProxyService.HelpAskResponse(false, error = "AI belum dikonfigurasi. Hubungi admin atau set API key di Settings > OCR."))
                }
                var lastError: String? = null
                // Same fallback loop as OCR: blank keys are skipped, the first success is
                // returned, and otherwise the last error is reported with status 200.
                for (config in configs) {
                    val apiKey = config.apiKey
                    if (apiKey.isNullOrBlank()) continue
                    val providers = config.providers.split(",").map { it.trim() }.filter { it.isNotBlank() }
                    val result = helpProxyService.ask(req.question, req.context, apiKey, config.model, providers, config.baseUrl)
                    if (result.success) {
                        call.respond(result); return@post
                    }
                    lastError = result.error
                    println("[HelpRoute] Config ${config.id} (${config.providers}) gagal: ${result.error} — coba config berikutnya")
                }
                call.respond(HelpProxyService.HelpAskResponse(false, error = lastError ?: "Semua config AI gagal"))
            } catch (e: Exception) {
                call.respond(HttpStatusCode.InternalServerError, HelpProxyService.HelpAskResponse(false, error = "Server error: ${e.message}"))
            }
        }
    }

    // Lookup aktivasi ke layanan pusat + validasi promo server-side
    get("/api/activation/lookup") {
        // A missing or blank code gives 400 before any lookup or network call.
        val code = call.request.queryParameters["code"]
        if (code.isNullOrBlank()) {
            return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "code wajib diisi"))
        }
        try {
            // Cek apakah promo sudah digunakan
            val existing = registryService.promotionDao().getByKodePromo(code)
            if (existing != null) {
                return@get call.respond(HttpStatusCode.OK, mapOf("error" to "Kode promo sudah digunakan"))
            }

            // Forward ke layanan pusat
            val client = HttpClient {
                install(ContentNegotiation) {
                    json(Json { ignoreUnknownKeys = true })
                }
            }
            try {
                // The code is URL-encoded so characters like "&" or spaces cannot break the query
                // string. The base URL comes from the keikopos.pusatUrl setting.
                val response = client.get("${setting("keikopos.pusatUrl")}/api/activation/lookup?code=${code.encodeURLParameter()}") {
                    accept(ContentType.Application.Json)
                }
                val rawBody = response.bodyAsText()
                // The upstream body and status are relayed as they are, labelled as JSON whatever
                // the upstream sent.
                call.respondText(rawBody, ContentType.Application.Json, response.status)
            } finally {
                client.close()
            }
        } catch (e: Exception) {
            call.respond(HttpStatusCode.InternalServerError, mapOf("error" to e.message))
        }
    }

    // ── WhatsApp proxy ──
    // Proxy OTP WhatsApp ke layanan pusat. Client kirim {phone, otp, appName}.
    post("/api/whatsapp/otp") {
        try {
            // The body must deserialize as a flat string map. Any other shape throws and ends in
            // the 500 branch.
            val req = call.receive<Map<String, String>>()
            val phone = req["phone"] ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("success" to "false", "error" to "phone wajib diisi"))
            val otp = req["otp"] ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("success" to "false", "error" to "otp wajib diisi"))
            // appName is optional and defaults to "KeikoPOS". phone and otp are required.
            val appName = req["appName"] ?: "KeikoPOS"

            val client = HttpClient {
                install(ContentNegotiation) {
                    json(Json { ignoreUnknownKeys = true })
                }
            }
            try {
                val response = client.post("${setting("keikopos.pusatUrl")}/api/whatsapp/otp") {
                    contentType(ContentType.Application.Json)
                    accept(ContentType.Application.Json)
                    // Only these three fields are forwarded, so extra keys in the client body are
                    // dropped.
                    setBody(mapOf("phone" to phone, "otp" to otp, "appName" to appName))
                }
                val rawBody = response.bodyAsText()
                // Upstream status and body pass straight through to the client.
                call.respondText(rawBody, ContentType.Application.Json, response.status)
            } finally {
                client.close()
            }
        } catch (e: Exception) {
            call.respond(HttpStatusCode.InternalServerError, mapOf("success" to "false", "error" to e.message))
        }
    }

    // Proxy pesan teks WhatsApp ke layanan pusat
    post("/api/whatsapp/message") {
        try {
            val req = call.receive<Map<String, String>>()
            val phone = req["phone"] ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("success" to "false", "error" to "phone wajib diisi"))
            // phone and message are required. A missing one answers 400 before any client is
            // created.
            val message = req["message"] ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("success" to "false", "error" to "message wajib diisi"))
            val appName = req["appName"] ?: "KeikoPOS"

            val client = HttpClient {
                install(ContentNegotiation) {
                    json(Json { ignoreUnknownKeys = true })
                }
            }
            try {
                val response = client.post("${setting("keikopos.pusatUrl")}/api/whatsapp/message") {
                    contentType(ContentType.Application.Json)
                    accept(ContentType.Application.Json)
                    // Forwards exactly phone, message and appName, in the same shape as the OTP
                    // proxy.
                    setBody(mapOf("phone" to phone, "message" to message, "appName" to appName))
                }
                val rawBody = response.bodyAsText()
                // Relays the upstream answer unchanged, including any error status.
                call.respondText(rawBody, ContentType.Application.Json, response.status)
            } finally {
                client.close()
            }
        } catch (e: Exception) {
            call.respond(HttpStatusCode.InternalServerError, mapOf("success" to "false", "error" to e.message))
        }
    }
}

// Answers a bootstrap login request: validates the credentials, loads the tenant's users, company
// and access rights, and responds with the bootstrap payload or an unauthorized error.
// Returns whether the login succeeded.
private suspend fun ApplicationCall.respondBootstrapLogin(
    registryService: RegistryService,
    req: LoginRequest
): Boolean {
    // A null result means the credentials were rejected, and nothing from the tenant is loaded.
    val user = registryService.validateLogin(req.email, req.password)
    if (user == null) {
        response.status(HttpStatusCode.Unauthorized)
        respond(
            LoginBootstrapResponse(
                success = false,
                message = "Email atau Password salah"
            )
        )
        // Callers get false after the 401 has already been sent, so they must not respond again.
        return false
    }

    // A missing tenant database yields empty lists below, so the login still succeeds.
    val tenantDb = registryService.getTenantDb(req.email)
    val users = tenantDb?.userDao()?.getAllUsers()?.map { it.toModel() } ?: emptyList()
    // At most one company record is sent, wrapped in a list, or an empty list when none exists.
    val perusahaan = tenantDb?.perusahaanDao()?.getPerusahaan()?.let { listOf(it.toModel()) } ?: emptyList()
    val hakAkses = tenantDb?.hakAksesDao()?.getAllHakAkses()?.map { it.toModel() } ?: emptyList()

    // needSync is true only when the tenant has users, and hasAdmin is always true. The token
    // comes from createAuthToken for the validated user.
    respond(
        LoginBootstrapResponse(
            success = true,
            token = createAuthToken(user),
            user = user,
            users = users,
            perusahaan = perusahaan,
            hakAkses = hakAkses,
            needSync = users.isNotEmpty(),
            hasAdmin = true
        )
    )
    return true
}

/**
 * The login only runs when dibatasi returns false for the "login-master" key.
 */
fun loginMasterHandler(rateLimiter: RateLimiter, registryService: RegistryService): RoutingHandler = {
    if (!dibatasi(rateLimiter, "login-master")) call.respondBootstrapLogin(registryService, call.receive<LoginRequest>())
}

/** Daftar tenant baru (trial 14 hari) dengan OTP, lalu jawab seperti login-master. */
fun registerWithOtpHandler(rateLimiter: RateLimiter, otpService: OtpService, registryService: RegistryService): RoutingHandler = {
    if (!dibatasi(rateLimiter, "register-with-otp")) {
        // All fields are read as strings, and missing ones become "" through orEmpty.
        val req = call.receive<Map<String, String>>()
        val email = req["email"].orEmpty()
        val password = req["password"].orEmpty()
        when {
            // The checks run in order: blank fields give 400, an existing tenant gives 409, and a
            // failed OTP check gives 400. The OTP is only checked for emails not yet registered.
            email.isBlank() || password.isBlank() ->
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "email dan password wajib diisi"))
            registryService.getTenant(email) != null ->
                call.respond(HttpStatusCode.Conflict, GenericResponse(false, "Email sudah terdaftar"))
            !otpService.periksa(email, req["otp"].orEmpty()) ->
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "Kode OTP salah atau kedaluwarsa"))
            else -> {
                // Registers with plan "trial" and an expiry 14 days from today, written by
                // LocalDate.toString as yyyy-MM-dd. Missing name and phone become "".
                registryService.register(email, password, req["nama"].orEmpty(), req["phone"].orEmpty(), "trial", LocalDate.now().plusDays(14).toString())
                // Logs in with the just-registered credentials, so the response has exactly the
                // login-master bootstrap shape.
                call.respondBootstrapLogin(registryService, LoginRequest(email, password))
            }
        }
    }
}
