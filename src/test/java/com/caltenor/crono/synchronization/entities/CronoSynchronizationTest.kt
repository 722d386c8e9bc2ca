/*
 * End-to-end Robolectric tests of CronoSynchronization.synchronizeForSession against the
 * StubSupport server or against raw sockets. They check the statuses posted on CronoEventBus, the
 * final status passed to the completion callback, the files on disk, the request bodies the server
 * recorded, and the rows of the traces table. Recorder is subscribed in start and unsubscribed in
 * stop. It splits top-level synchronization events from sub-events and runs a hook on each one,
 * which tests use to read metadata or to hold a download partway. run blocks until completion and
 * await polls a condition. content, local, config and trace set up the server files,
 * configurations and trace rows that each test needs.
 */
package com.caltenor.crono.synchronization.entities

import com.caltenor.crono.ContentFixtures
import com.caltenor.crono.StubSupport
import com.caltenor.crono.communication.event.manager.CronoEventBus
import com.caltenor.crono.communication.event.types.CronoEvent.EventType
import com.caltenor.crono.communication.event.types.CronoEventSynchronization
import com.caltenor.crono.core.model.Server
import com.caltenor.crono.core.networking.client.CronoWSClient
import com.caltenor.crono.core.networking.client.DownloadInfo
import com.caltenor.crono.core.storage.CronoStorageManager
import com.caltenor.crono.core.storage.CronoStoragePaths
import com.caltenor.crono.core.storage.metadata.CronoStorageMetadataGlobal
import com.caltenor.crono.core.storage.metadata.CronoStorageMetadataSynchronization
import com.caltenor.crono.core.utils.JSONUtils
import com.caltenor.crono.entities.CronoError
import com.caltenor.crono.entities.CronoSession
import com.caltenor.crono.entities.educational.CronoGrade
import com.caltenor.crono.entities.educational.CronoLevel
import com.caltenor.crono.entities.user.CronoRole
import com.caltenor.crono.synchronization.CronoSynchronizationConfiguration
import com.caltenor.crono.synchronization.entities.processes.CronoContentProcessor
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CronoSynchronizationTest {

    /**
     * Events of type EventTypeSynchronizaton go to events and all others go to sub; hook runs on
     * the thread that posts, after the event is stored.
     */
    class Recorder {
        val events = CopyOnWriteArrayList<CronoEventSynchronization>()
        val sub = CopyOnWriteArrayList<CronoEventSynchronization>()
        /**
         * Volatile because tests replace the hook from other threads while events are being
         * posted.
         */
        @Volatile var hook: (CronoEventSynchronization) -> Unit = {}
        @Subscribe fun on(e: CronoEventSynchronization) {
            if (e.type == EventType.EventTypeSynchronizaton) events += e else sub += e
            hook(e)
        }
        fun statuses() = events.map { it.status }
        /**
         * Returns the data of the first event with that status; it throws if no such event was
         * recorded.
         */
        fun data(status: Int): Any? = events.first { it.status == status }.data
    }

    /**
     * Four pdf resources, 1001 to 1004, with these sizes in bytes, passed to StubSupport.files.
     */
    private val res = arrayOf("pdf:1200", "pdf:800", "pdf:300", "pdf:400")
    /**
     * Expected result of landed() after a full download: the four resources, then the three icons,
     * each folder sorted.
     */
    private val all = listOf("resource_1001.pdf", "resource_1002.pdf", "resource_1003.pdf", "resource_1004.pdf",
        "resourcetype_20.png", "subject_30.png", "user_1.png")
    private val rec = Recorder()
    private val heard = CopyOnWriteArrayList<Int>()
    /**
     * Starts as "unset" so that a later null proves the callback ran and read no metadata.
     */
    private var metaAtEnd: Any? = "unset"
    private lateinit var stub: StubSupport

    @Before fun start() { stub = StubSupport(); CronoEventBus.subscribe(rec) }

    @After fun stop() { CronoEventBus.unsubscribe(rec); stub.server.stop() }

    private fun run(session: CronoSession, config: CronoSynchronizationConfiguration?, sync: CronoSynchronization = CronoSynchronization()) {
        val done = CountDownLatch(1)
        // The callback records the final status and reads the sync's metadata at that moment,
        // before releasing the latch.
        sync.synchronizeForSession(session, config) {
            heard += it
            metaAtEnd = CronoStorageMetadataSynchronization.loadSynchronizationId(sync.identification)
            done.countDown()
        }
        // On timeout the failure message lists the statuses seen so far.
        if (!done.await(30, TimeUnit.SECONDS)) fail("sync did not end: ${rec.statuses()}")
    }

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        // Fails once 20 seconds have passed while the condition is still false.
        while (!cond()) { assertTrue(what, System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    private fun content(path: String = "teacher/1/7/1", vararg spec: String = res) {
        stub.content(path, ContentFixtures.contentGeneral(*spec), ContentFixtures.structureGeneral())
        stub.files(*spec)
    }

    private fun config(set: CronoSynchronizationConfiguration.() -> Unit) = CronoSynchronizationConfiguration().apply(set)
    private fun local(url: String = stub.url) = config { customLocalServer = Server("local", URL(url), true) }
    /**
     * Binds a free port and closes it at once, giving a URL with nothing listening on it.
     */
    private fun deadUrl() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
    private fun landed() = listOf(CronoStoragePaths.getPathContentFiles(), CronoStoragePaths.getPathIconFiles())
        .flatMap { File(it).list()!!.sorted() }
    private fun bodies(kind: String) = stub.server.getBodies(kind)
    /**
     * Waits for a finish request; single() then demands that there was exactly one.
     */
    private fun finish(): String { await("/finish") { bodies("finish").isNotEmpty() }; return bodies("finish").single() }

    /**
     * Inserts a trace whose agent and activity come from the user id; global picks the resource
     * type that marks it as a global activity.
     */
    private fun trace(user: String, type: String, global: Boolean, content: String) = CronoStorageManager.sharedInstance().writableDatabase
        .execSQL("INSERT INTO traces (user_id, agent, activity_id, trace_type, resource_type, content) VALUES (?,?,?,?,?,?)",
            arrayOf(user, "mailto:u$user@school", "act$user", type, if (global) "tincanGlobalActivity" else "tincanOnlyProgressActivity", content))

    // user_id|uploaded|con fecha|code de cada traza
    private fun traces() = CronoStorageManager.sharedInstance().readableDatabase
        .rawQuery("SELECT user_id, uploaded, date_upload IS NOT NULL, code FROM traces ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(0)}|${c.getInt(1)}|${c.getInt(2)}|${c.getString(3)}" else null }.toList()
        }

    @Test
    fun discoveredLocalServerDownloadsAndSendsLearnerTraces() {
        // The server is found only through crono_local_servers, and stats go to its /stats path.
        content()
        StubSupport.setting("crono_local_servers", stub.url)
        StubSupport.setting("crono_stats_url", stub.url + "/stats")
        trace("1", "STATE", false, "{\"s\":1}")
        trace("1", "STATEMENT", false, "{\"p\":1}")
        trace("1", "STATEMENT", true, "{\"g\":1}")
        trace("2", "STATE", false, "{\"o\":2}")
        val sync = CronoSynchronization()
        fun info() = listOf(sync.infoResourcesTimeEstimateFinish(), sync.infoResourcesTimeEstimateFinishV2(), sync.infoResourcesCurrentBPS(),
            sync.infoResourcesProgress(), sync.infoNumTotalFilesToDownload(), sync.infoNumTotalFilesDownloaded(), sync.infoNumFilesFailedDownloading())
        // Before the run: both time estimates -1, speed and progress 0, total files -1, downloaded
        // and failed 0.
        assertEquals(listOf(-1, -1, 0, 0, -1, 0, 0), info())
        var metaRunning: Int? = null
        // Reads the sync's metadata while the 800 event is being posted, before the completion
        // callback runs.
        rec.hook = { if (it.status == 800) metaRunning = CronoStorageMetadataSynchronization.loadSynchronizationId(it.syncId)?.status }
        run(StubSupport.session(18), null, sync)
        assertNull(metaAtEnd)
        assertEquals(710, metaRunning)
        // The 850 events can arrive after completion, so the test waits for all three.
        await("850 x3") { rec.statuses().count { it == 850 } == 3 }
        assertEquals(listOf(200, 600, 680, 700, 710, 800, 850, 850, 850), rec.statuses())
        assertEquals(listOf(800), heard)
        assertEquals(all, landed())
        // Progress 100, with all 7 files (4 resources and 3 icons) downloaded and none failed.
        assertEquals(listOf(100, 7, 7, 0), info().subList(3, 7))
        val latest = CronoStoragePaths.getPathSyncLatestJSON()
        // Each saved JSON must match the file the server served, byte for byte.
        for ((name, served) in listOf("content_general" to "content/teacher/1/7/1", "structure_general" to "structure/teacher/1/7/1",
                "content_users" to "content/users/1/7", "structure_users" to "structure/users/1/7")) {
            assertEquals(File(stub.data, "api/$served.json").readText(), File(latest, "$name.json").readText())
        }
        assertEquals((1001L..1004L).map { "$it resource_$it.pdf" },
            CronoStorageManager.sharedInstance().loadResources().map { "${it.identification} ${it.nameFileInDisc}" }.sorted())
        assertTrue(bodies("start").single().contains("\"loginUser\":\"ana\""))
        assertTrue(finish().contains("\"status\":800"))
        await("stats") { bodies("stats").isNotEmpty() }
        assertTrue(bodies("stats").single().contains("\"timeStage\":\"1700000000\",\"type\":3,\"status\":800"))
        val lrs = stub.url + "/lrs"
        await("traces marked") { traces().count { it.contains("|1|1|") } == 3 }
        // The three traces of user 1, the session user, are marked as uploaded with the LRS URL as
        // code; the trace of user 2 is not sent.
        assertEquals(listOf("1|1|1|$lrs", "1|1|1|$lrs", "1|1|1|$lrs", "2|0|0|null"), traces())
        assertTrue(bodies("state").single().contains("activityId=act1"))
        // The global and non-global statements go in separate requests; the bodies are sorted
        // because the order in which they arrive is not fixed.
        assertEquals(listOf("[{\"g\":1}]", "[{\"p\":1}]"), bodies("statements").sorted())
    }

    @Test
    fun externalServerOnlyReloadsTokenAndTreeSynchroSkipsDownloads() {
        content()
        // The only listed local server is unreachable, so the sync uses the central URL. The test
        // expects a token reload, no start call, and, with treeSynchro, no downloads.
        StubSupport.setting("crono_local_servers", deadUrl())
        val session = StubSupport.session(18)
        val sync = CronoSynchronization()
        run(session, config { treeSynchro = true }, sync)
        assertEquals(listOf(200, 600, 720, 800), rec.statuses())
        assertEquals(listOf(800), heard)
        assertNotEquals("token-inicial", session.token)
        assertTrue(bodies("token").single().contains("\"loginUser\":\"ana\""))
        // The sync must not stay registered on the default EventBus after it ends.
        assertFalse(EventBus.getDefault().isRegistered(sync))
        assertTrue(bodies("start").isEmpty())
        assertEquals(emptyList<String>(), landed())
        // The four resources are stored even though none of their files was downloaded.
        assertEquals(4, CronoStorageManager.sharedInstance().loadResources().size)
    }

    @Test
    fun forcedExternalServerWithLevelAndGradeAndAdminSendsAllTraces() {
        // Role 26 together with grade 5 reads general content from the grade path.
        content("grade/1/7/5")
        trace("1", "STATE", false, "{\"a\":1}")
        trace("2", "STATE", true, "{\"b\":2}")
        trace("3", "STATEMENT", false, "{\"c\":3}")
        trace("2", "STATEMENT", false, "{\"d\":2}")
        trace("3", "STATEMENT", true, "{\"e\":3}")
        val session = StubSupport.session(26)
        // With the school admin role, the traces of every user are sent, not only those of the
        // session user.
        session.user.roles.add(CronoRole().apply { identification = CronoRole.ROLE_ADMIN_SCHOOL })
        val sync = CronoSynchronization()
        run(session, config {
            forceUseExernalServer = true
            synchronizeLevel = CronoLevel().apply { identification = ContentFixtures.STAGE.toLong() }
            synchronizeGrade = JSONUtils.fromJson("{\"identification\":5}", CronoGrade::class.java)
        }, sync)
        assertFalse(EventBus.getDefault().isRegistered(sync))
        assertEquals(1, bodies("token").size)
        await("850 x4") { rec.statuses().count { it == 850 } == 4 }
        assertEquals(listOf(200, 600, 680, 700, 710, 800, 850, 850, 850, 850), rec.statuses())
        assertEquals(all, landed())
        assertTrue(bodies("start").isEmpty())
        // Keeps only the first query parameter, the activity id, of each state request.
        assertEquals(listOf("activityId=act1", "activityId=act2"), bodies("state").map { it.substringBefore('&') }.sorted())
        // The non-global statements of users 3 and 2 share one batch and the global one goes
        // alone.
        assertEquals(listOf("[{\"c\":3}, {\"d\":2}]", "[{\"e\":3}]"), bodies("statements").sorted())
        await("traces marked") { traces().all { it.contains("|1|1|") } }
    }

    @Test
    fun customLocalServerWithStudent() {
        content("student/1/7/1")
        run(StubSupport.session(16), local())
        assertEquals(listOf(200, 600, 680, 700, 710, 800), rec.statuses())
        assertEquals(all, landed())
        // The custom local server receives one start call.
        assertEquals(1, bodies("start").size)
        assertTrue(finish().contains("\"status\":800"))
    }

    @Test
    fun cancelDuringDownloadsStopsAndSavesCounters() {
        // The last resource is 40 MB, large enough to be caught while its download is still in
        // progress.
        content("teacher/1/7/1", "pdf:1200", "pdf:800", "pdf:300", "pdf:40000000")
        val sync = CronoSynchronization()
        val mid = CountDownLatch(1)
        val go = CountDownLatch(1)
        rec.hook = { e -> // detiene la descarga grande a medias hasta que se cancela
            val info = e.data as? DownloadInfo
            if (e.status == 702 && info != null && info.total!! > 1000000 && info.downloaded > 0) { rec.hook = {}; mid.countDown(); go.await(20, TimeUnit.SECONDS) }
        }
        // Cancels once the download is held, then releases it; go is released even when mid times
        // out.
        thread { if (mid.await(20, TimeUnit.SECONDS)) sync.cancelSynchronization(); go.countDown() }
        run(StubSupport.session(18), local(), sync)
        assertTrue(finish().contains("\"status\":900"))
        // The cancelled download must report a sub-event with status 5 and CronoError 100002.
        await("cancelled download") { rec.sub.any { it.status == 5 && (it.data as? CronoError)?.code == 100002 } }
        assertEquals(listOf(200, 600, 680, 700, 900), rec.statuses())
        assertEquals(listOf(900), heard)
        assertFalse(landed().contains("resource_1004.pdf"))
        fun counter(key: String) = CronoStorageMetadataGlobal.loadMetadata(key)!!.toInt()
        val downloaded = counter(CronoSynchronization.CRONO_METADATA_LAST_SYNCHRO_NUM_FILES_DOWNLOAD)
        val pending = counter(CronoSynchronization.CRONO_METADATA_LAST_SYNCHRO_NUM_PENDING_FILES_DOWNLOAD)
        // The saved downloaded and pending counters must add up to all 7 files.
        assertEquals(7, downloaded + pending)
        assertTrue(pending >= 1 && counter(CronoSynchronization.CRONO_METADATA_LAST_SYNCHRO_NUM_FAILED_FILES_DOWNLOAD) >= 0)
        // cancelada mientras se renueva el token: el token que llega despues no la vuelve a arrancar
        val pendingToken = CronoSynchronization()
        pendingToken.synchronizeForSession(StubSupport.session(18), config { forceUseExernalServer = true }) {}
        pendingToken.cancelSynchronization()
        // Cancelled right after starting, the sync waiting for a token must already be
        // unregistered.
        assertFalse(EventBus.getDefault().isRegistered(pendingToken))
    }

    @Test
    fun outOfSpaceEndsWith950() {
        // A declared size far above any free space, with no file served for it.
        stub.content("teacher/1/7/1", ContentFixtures.contentGeneral("pdf:999999999999999"), ContentFixtures.structureGeneral())
        run(StubSupport.session(18), local())
        assertEquals(listOf(200, 600, 680, 675, 950), rec.statuses())
        // The 950 event carries the number 500001 as its data.
        assertEquals(500001, rec.data(950))
        assertEquals(listOf(950), heard)
        assertTrue(finish().contains("\"status\":950"))
        assertEquals(emptyList<String>(), landed())
    }

    @Test
    fun busyOrFailingStart() {
        val session = StubSupport.session(18)
        // A direct POST to /start beforehand makes the next run end with 1100 instead of
        // continuing.
        CronoWSClient.http(5).newCall(Request.Builder().url(stub.url + "/start").post("{}".toRequestBody()).build()).execute().close()
        run(session, local())
        assertEquals(listOf(200, 1100), rec.statuses())
        assertEquals(listOf(1100), heard)
        rec.events.clear(); heard.clear()
        // The second run targets a closed port and is expected to fail with CronoError 100001.
        run(session, local(deadUrl()))
        assertEquals(listOf(200, 1000), rec.statuses())
        assertEquals(100001, (rec.data(1000) as CronoError).code)
        assertEquals(listOf(1000), heard)
        // Two start bodies: the direct POST and the first run; the run against the dead URL
        // reached nothing.
        assertEquals(2, bodies("start").size)
        assertTrue(bodies("finish").isEmpty())
    }

    @Test
    fun contentErrorEndsWith1000AndIssue800001() {
        content()
        // Without the served general content its request fails, which the test expects as
        // CronoError 100005 and a finish body with issue type 4.
        File(stub.data, "api/content/teacher/1/7/1.json").delete()
        run(StubSupport.session(18), local())
        assertEquals(listOf(200, 600, 1000), rec.statuses())
        assertEquals(100005, (rec.data(1000) as CronoError).code)
        assertEquals(listOf(1000), heard)
        val body = finish()
        assertTrue(body, body.contains("\"status\":1000,\"issueTypes\":[4],\"issueMessages\":[\"800001"))
        assertEquals(emptyList<String>(), landed())
        // un rol sin contenido general (ni 16 ni 18, ni 26 con curso) termina con error
        rec.events.clear(); heard.clear()
        // Role 10 reads no general content, so the run ends with CronoError 800002.
        run(StubSupport.session(10), local())
        assertEquals(listOf(200, 600, 1000), rec.statuses())
        assertEquals(800002, (rec.data(1000) as CronoError).code)
    }

    @Test
    fun bodiesCutByAnotherFilesErrorStayQuiet() {
        // tres ficheros dejan el cuerpo a medias; la estructura general responde 404 cuando ya se leen
        // los tres (sus lecturas, canceladas, callan) o corta su propio cuerpo sin que nadie cancele (100001)
        for ((cut, expected) in listOf(false to 100005, true to 100001)) {
            val release = CountDownLatch(1)
            val server = ServerSocket(0)
            val sockets = CopyOnWriteArrayList<Socket>()
            thread(isDaemon = true) {
                while (true) {
                    val s = try { server.accept() } catch (e: IOException) { break }
                    sockets += s
                    thread(isDaemon = true) { runCatching {  // un fallo sin capturar cierra la JVM (Crashlytics)
                        val general = s.getInputStream().bufferedReader().readLine().contains("structure/teacher")
                        if (general && !cut) release.await()
                        // Content-Length 100 with only "{" sent keeps every other body unfinished
                        // until its socket is closed.
                        s.getOutputStream().write((if (general && !cut) "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                            else "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{").toByteArray())
                        if (general && cut) s.close()
                    } }
                }
            }
            val errors = CopyOnWriteArrayList<Int>()
            CronoContentProcessor().processGeneralAndUsersForSession(StubSupport.session(18),
                Server("local", URL("http://127.0.0.1:${server.localPort}"), true), 1) { error, _, _ -> errors += error.code }
            // Counts the log lines for successful responses, which shows that the three other
            // reads have started.
            if (!cut) await("3 bodies read") { ShadowLog.getLogsForTag("Crono").count { it.msg.contains("con éxito para") } == 3 }
            release.countDown()
            val dispatcher = CronoWSClient.http(60).dispatcher
            // Waits until a callback has fired and no call to this port is still running in the
            // dispatcher of CronoWSClient.http(60), so that no late error is missed.
            await("calls ended") { errors.isNotEmpty() && dispatcher.runningCalls().none { it.request().url.port == server.localPort } }
            // Exactly one error must be reported: 100005 for the 404, or 100001 for the cut body.
            assertEquals(listOf(expected), errors)
            // Closing the server makes accept throw, which ends its loop, and closing the sockets
            // ends any read still pending.
            server.close(); sockets.forEach { it.close() }
        }
    }
}
