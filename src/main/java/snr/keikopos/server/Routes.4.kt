package snr.keikopos.server

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.intercept
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket

fun Route.installRoutes(registryService: RegistryService, sisaAwalStore: SisaAwalStore) {
    // Interceptor yang jalan untuk setiap call di bawah route ini.
    intercept(ApplicationCallPipeline.Call) { interceptCall(registryService) }

    get("/status") { statusGet(registryService) }

    route("/api") {
        clientLogRoutes(this, registryService)
        aksiLogTenantRoutes(this, registryService)
        // ===== INCREMENTAL PULL =====
        // GET /api/Changes?since=<EPOCH_MS>&limit=<N>
        //   Response: list<HasilSinkron> dengan semua entity yg berubah sejak
        //   timestamp `since`. Caller loop sampai response size < limit untuk
        //   dapat semua delta.
        //
        // Endpoint /Changes ini aggregator — sekali panggil dapat delta SEMUA
        // entity (transaksi + master).
        get("/Changes") { changesGet(registryService) }

        // ===== Q-ANALYTICS — cross-outlet push journey + oversell forensic =====
        // GET /api/JejakPush?clientIdPrefix=&entityId=&jenis=&since=&limit=
        //   Cross-outlet push journey — log per push attempt (sukses & gagal).
        // GET /api/Oversell?since=&branch=&userId=
        //   Forensic trail stok minus — kandidat oversell.
        get("/JejakPush") { jejakPushGet(registryService) }
        get("/Oversell") { oversellGet(registryService) }
        auditRoutes(this, registryService)

        // ===== WS — broadcast event ke client =====
        webSocket("/events") { eventsSocket() }

        // ============ Sync push (generic) ============
        // 1 endpoint generic per entity.
        route("/{entity}") { installRoutes_lambda_4_0_0(registryService, this) }


        // ===== SalonExpedisi (Expedisi tracking) =====
        route("/Expedisi") { installRoutes_lambda_4_0_1(registryService, this) }

        // ===== Saldo akun cache (admin Atur Modal Awal) =====
        // GET agregat sum per akunId. POST upsert/set entry admin.
        route("/SaldoAkun") { installRoutes_lambda_4_0_2(registryService, this) }

        // ===== F&B RESTORAN — Order meja =====
        route("/OrderRestoran") { installRoutes_lambda_4_0_3(registryService, this) }
        route("/OrderItemNote") { installRoutes_lambda_4_0_4(registryService, this) }
        // ===== F&B — Cart per (meja, kasir) konkuren.
        route("/RestoCart") { installRoutes_lambda_4_0_5(registryService, this) }
        // ===== F&B — Reservasi/booking meja. =====
        route("/Reservasi") { installRoutes_lambda_4_0_6(registryService, this) }

        // ========== PENGATURAN UMUM TOKO ==========
        // Single-row config: nama/alamat toko + pengaturan cetak.
        route("/SettingToko") { installRoutes_lambda_4_0_7(registryService, this) }

        // ===== Laporan custom (drag-drop blok) — config per user/key =====
        // Hanya metadata layout disimpan (bukan data laporan).
        // GET ?createdBy=&key= + upsert POST.
        route("/CustomReport") { installRoutes_lambda_4_0_8(registryService, this) }

        // ===== SalonLabelQueue (antrian cetak label) =====
        route("/LabelQueue") { installRoutes_lambda_4_0_9(registryService, this) }

        // ===== MASTER KARYAWAN =====
        route("/Karyawan") { installRoutes_lambda_4_0_10(registryService, this) }

        // ===== GAJI (header + detail + pembayaran) =====
        route("/GajiHead") { installRoutes_lambda_4_0_11(registryService, this) }
        route("/GajiDetail") { installRoutes_lambda_4_0_12(registryService, this) }
        route("/GajiBayar") { installRoutes_lambda_4_0_13(registryService, this) }

        // ===== KAS BON KARYAWAN (kasbon & potong kasbon) =====
        route("/KasBonKaryawan") { installRoutes_lambda_4_0_14(registryService, this) }

        // ===== STOCK SNAPSHOT (kartu stok harian) =====
        // GET per branch + filter kodeBarang untuk inspect kartu stok.
        route("/StockSnapshot") { installRoutes_lambda_4_0_15(registryService, this) }

        // ===== UANG MUKA SUPPLIER (DP pembelian) =====
        route("/UangMukaSupplier") { installRoutes_lambda_4_0_16(registryService, this) }

        // ===== BILYET GIRO (GIRO MASUK/KELUAR) =====
        // Menerima dari pelanggan (Piutang) ATAU bayar supplier (Hutang).
        route("/BilyetGiro") { installRoutes_lambda_4_0_17(registryService, this) }

        // ===== HUTANG EKSPEDISI =====
        // Per-expedisi running balance dari fee ongkir per faktur + top-up + bayar.
        route("/HutangExpedisi") { installRoutes_lambda_4_0_18(registryService, this) }
        // Cloud-side OCR resolver (stateless proxy).
        route("/OcrResolver") { installRoutes_lambda_4_0_19(registryService, this) }

        get("/Users") { usersGet(registryService) }

        get("/Perusahaan") { perusahaanGet(registryService) }

        // Hidden DB download endpoint — admin akses via shell (curl).
        // Header X-Confirm: yes wajib supaya GET accidental tetap safe — tanpa header → 403.
        //
        // Pull per-company DB file:
        //   curl -H "X-Confirm: yes" "/api/Database/Download?companyCode=<code>" -o backup.sqlite
        // companyCode wajib diisi → server stream file DB milik company tersebut saja.
        get("/Database/Download") { databaseDownloadGet(registryService) }

        // Push per-company DB file. companyCode wajib (query ?companyCode=<code>),
        // body = file SQLite raw. Server overwrite CUMA DB milik company tersebut.
        //   curl -X POST -H "X-Confirm: yes" --data-binary @backup.sqlite \
        //     "/api/Database/Upload?companyCode=<code>"
        post("/Database/Upload") { databaseUploadPost(registryService) }

        get("/HakAkses") { hakAksesGet(registryService) }

        // POST /HakAkses — save permission snapshot per (branch, username).
        // Body = HakAkses entity. Upsert: 1 row per (branch, username).
        post("/HakAkses") { hakAksesPost(registryService) }

        // POST /Perusahaan — register/update perusahaan di cloud.
        // Body = Perusahaan entity (code natural key).
        post("/Perusahaan") { perusahaanPost(registryService) }

        // Sync custom — terima SyncPayload raw JSON, distribute ke registryService.save per entity.
        post("/SyncBatch") { syncBatchPost(registryService) }

        // Customer↔device mapping (admin-defined).
        route("/DeviceCustomer") { installRoutes_lambda_4_0_20(registryService, this) }

        // ===== Farmasi domain =====
        route("/BarangFarmasi") { installRoutes_lambda_4_0_21(registryService, this) }
        route("/ResepHead") { installRoutes_lambda_4_0_22(registryService, this) }
        route("/ResepDetail") { installRoutes_lambda_4_0_23(registryService, this) }

        // ===== Farmasi — Batch & FIFO FEFO =====
        // BatchStock: nomor batch + qty + expired per kombinasi stock.
        route("/BatchStock") { installRoutes_lambda_4_0_24(registryService, this) }

        // Farmasi — SIPNAP
        route("/SipnapRecord") { installRoutes_lambda_4_0_25(registryService, this) }

        // ===== Service Logbook =====
        // ServiceTicket      : tiket servis (header).
        // TicketItem         : item tiket servis.
        // DiagnostikChecklist: checklist diagnostik per tiket.
        // Mekanik            : master mekanik.
        route("/ServiceTicket") { installRoutes_lambda_4_0_26(registryService, this) }
        route("/TicketItem") { installRoutes_lambda_4_0_27(registryService, this) }
        route("/DiagnostikChecklist") { installRoutes_lambda_4_0_28(registryService, this) }
        route("/Mekanik") { installRoutes_lambda_4_0_29(registryService, this) }

        // Warranty: garansi unit.
        route("/Warranty") { installRoutes_lambda_4_0_30(registryService, this) }

        // ===== JualOrder =====
        // JualOrderHead: header order per (tanggal, customerId).
        // JualOrderDetail: child 1-N per (tanggal, customerId).
        route("/JualOrderHead") { installRoutes_lambda_4_0_31(registryService, this) }
        route("/JualOrderDetail") { installRoutes_lambda_4_0_32(registryService, this) }

        // Barang master.
        route("/Barang") { installRoutes_lambda_4_0_33(registryService, this) }

        // ===== Multi-price Barang =====
        // BarangMultiPrice: N child tier harga per Barang.
        route("/BarangMultiPrice") { installRoutes_lambda_4_0_34(registryService, this) }

        // BarangVarian: N child varian per Barang master.
        route("/BarangVarian") { installRoutes_lambda_4_0_35(registryService, this) }

        // BarangUnit: sub-tier jual per varian.
        route("/BarangUnit") { installRoutes_lambda_4_0_36(registryService, this) }

        // REKONSILIASI / REPAIR STOK — endpoint dedicated untuk /stock-repair screen.
        route("/stock-repair") { installRoutes_lambda_4_0_37(registryService, this) }
        // Master tipe customer.
        route("/CustomerType") { installRoutes_lambda_4_0_38(registryService, this) }

        // Harga khusus per customer (override harga jual untuk customer tertentu).
        route("/BarangHargaCustomer") { installRoutes_lambda_4_0_39(registryService, this) }

        // Customer master.
        route("/Customer") { installRoutes_lambda_4_0_40(registryService, this) }

        // ===== Supplier master =====
        route("/Supplier") { installRoutes_lambda_4_0_41(registryService, this) }

        // ===== Jual =====
        // Transaksi penjualan kasir; pakai sisaAwalStore.
        route("/Jual") { installRoutes_lambda_4_0_42(registryService, sisaAwalStore, this) }

        // Void transaksi penjualan.
        route("/JualVoid") { installRoutes_lambda_4_0_43(registryService, this) }

        // MOPUL PREPAID inbound endpoint. Mobile = read + filter + display + share struk.
        route("/MopulPrepaid") { installRoutes_lambda_4_0_44(registryService, this) }
        // MOPUL POSTPAID inbound endpoint. Mobile pure read.
        route("/MopulPostpaid") { installRoutes_lambda_4_0_45(registryService, this) }

        // DiskonOverride: approval flow untuk Diskon > threshold
        // di kasir Android (Manager/Owner approve via HP).
        route("/DiskonOverride") { installRoutes_lambda_4_0_46(registryService, this) }

        // Detail penjualan (1 row per item dengan nama_barang + qtyJual).
        get("/JualDetail") { jualDetailGet(registryService) }

        // JualDetail BATCH-BY-KEYS. Body = list DetailKey. Response = detail ter-join —
        // 1 roundtrip gantikan N× GET /JualDetail.
        post("/JualDetail/Batch") { jualDetailBatchPost(registryService) }

        // JualHead PAGED query.
        get("/JualHead/Paged") { jualHeadPagedGet(registryService) }

        // Transaksi pembelian; pakai sisaAwalStore.
        route("/Beli") { installRoutes_lambda_4_0_47(registryService, sisaAwalStore, this) }

        // BeliDetail PAGED query (parity JualDetail).
        // Dipanggil pakai ?lastEdit=<prevMaxUpdateAt>&limit=&offset= tiap sync
        // sehingga hanya delta yang tertarik.
        get("/BeliDetail") { beliDetailGet(registryService) }

        // BeliDetail BATCH-BY-KEYS. Analog JualDetail Batch: Body = list DetailKey.
        // Response = detail ter-join.
        post("/BeliDetail/Batch") { beliDetailBatchPost(registryService) }

        // BeliHead PAGED query.
        get("/BeliHead/Paged") { beliHeadPagedGet(registryService) }
        route("/User") { installRoutes_lambda_4_0_48(registryService, this) }

        // Biaya: master biaya.
        route("/Biaya") { installRoutes_lambda_4_0_49(registryService, this) }

        // Jenis: keyed shared master.
        route("/jenis") { installRoutes_lambda_4_0_50(registryService, this) }

        // Lokasi: keyed shared master.
        route("/lokasi") { installRoutes_lambda_4_0_51(registryService, this) }

        // EDC master mesin kartu kredit/debit (KASIR).
        route("/EDC") { installRoutes_lambda_4_0_52(registryService, this) }

        // Master biaya operasional.
        route("/BiayaOperasional") { installRoutes_lambda_4_0_53(registryService, this) }

        // Stock varian.
        route("/Stock") { installRoutes_lambda_4_0_54(registryService, this) }
        // StockUse = konsumsi barang untuk servis.
        route("/StockUse") { installRoutes_lambda_4_0_55(registryService, this) }

        // ReturJual / ReturBeli: retur penjualan & pembelian.
        route("/ReturJual") { installRoutes_lambda_4_0_56(registryService, this) }
        route("/ReturBeli") { installRoutes_lambda_4_0_57(registryService, this) }

        // Hutang; sisa awal via sisaAwalStore.
        route("/Hutang") { installRoutes_lambda_4_0_58(registryService, sisaAwalStore, this) }

        // Piutang: mirror /Hutang (sisa awal via sisaAwalStore yang sama).
        route("/Piutang") { installRoutes_lambda_4_0_59(registryService, sisaAwalStore, this) }

        // TransferStock & PecahStock: mutasi varian stok.
        route("/TransferStock") { installRoutes_lambda_4_0_60(registryService, this) }
        route("/PecahStock") { installRoutes_lambda_4_0_61(registryService, this) }
        // StockOpname = header opname.
        route("/StockOpname") { installRoutes_lambda_4_0_62(registryService, this) }
        // BarangStok: rekap stok per-barang-per-lokasi.
        route("/BarangStok") { installRoutes_lambda_4_0_63(registryService, this) }
        // BoundedDevice endpoint — lookup/group/revoke bounded-device
        // per (scope+branch).
        route("/BoundedDevice") { installRoutes_lambda_4_0_64(registryService, this) }

        // Jurnal: jurnal stamp tanggal.
        // GET filter ?from=yyyymmdd / ?to=yyyymmdd; POST body = UpdateJurnal; DELETE {id}.
        route("/Jurnal") { installRoutes_lambda_4_0_65(registryService, this) }

        // DELETE /api/Auto/{dateStr} = hapus semua transaksi tanggal tertentu.
        // Master tidak disentuh. dateStr format `yyyy-MM-dd`.
        delete("/Auto/{dateStr}") { autoDelete(registryService) }

        // ========== AKUN KEUANGAN ==========
        // 5 master tables mobile → cloud push-pull.
        route("/Akun") { installRoutes_lambda_4_0_66(registryService, this) }
        route("/AkunCategory") { installRoutes_lambda_4_0_67(registryService, this) }
        route("/AkunGroup") { installRoutes_lambda_4_0_68(registryService, this) }
        route("/AkunHeader") { installRoutes_lambda_4_0_69(registryService, this) }
        route("/ConnectedAccount") { installRoutes_lambda_4_0_70(registryService, this) }

        // Kas keluar.
        route("/KasKeluar") { installRoutes_lambda_4_0_71(registryService, this) }

        // Kas masuk.
        route("/KasMasuk") { installRoutes_lambda_4_0_72(registryService, this) }
        route("/R_Sales_DailyUser") { installRoutes_lambda_4_0_73(registryService, this) }
        // Dashboard stats endpoint. Returns aggregate dashboard counters untuk web dashboard.
        get("/Dashboard") { dashboardGet(registryService) }

        // ============ produksi ============
        // Sync endpoint untuk entity produksi.
        route("/BillOfMaterials") { installRoutes_lambda_4_0_74(registryService, this) }
        route("/ProductionOrder") { installRoutes_lambda_4_0_75(registryService, this) }
        route("/ProductionMaterialUse") { installRoutes_lambda_4_0_76(registryService, this) }
        route("/ProductionResult") { installRoutes_lambda_4_0_77(registryService, this) }
        route("/ProductionPayment") { installRoutes_lambda_4_0_78(registryService, this) }
        route("/ProductionReturn") { installRoutes_lambda_4_0_79(registryService, this) }
        // Biaya overhead proses produksi.
        route("/ProductionOverheadCost") { installRoutes_lambda_4_0_80(registryService, this) }
        // PRODUCTION PLAN — daftar item rencana produksi.
        route("/ProductionPlan") { installRoutes_lambda_4_0_81(registryService, this) }
        // REKANAN (Partners): GET /Sync + POST /Batch.
        route("/Rekanan") { rekananRoutes(registryService, this) }

    }
}

private fun rekananRoutes(registryService: RegistryService, route: Route) {
    route.get("/Sync") { rekananSyncGet(registryService) }
    route.post("/Batch") { rekananBatchPost(registryService) }
}
