/*
 * Runs CronoResourcesProcessor against a local stub server and checks downloaded files, events,
 * retries and the parallel limit. run builds a configuration and registers a Run as both processor
 * delegate and event-bus subscriber. It starts the queue and waits up to 30 seconds for the latch
 * that onFinishProcessResources releases. Run keeps only resource sub-synchronization events for
 * its own syncId, so two runs in one test do not mix. Request counts come from the GET paths the
 * stub server records.
 */
package com.caltenor.crono.synchronization.entities.processes

import com.caltenor.crono.StubSupport
import com.caltenor.crono.communication.event.manager.CronoEventBus
import com.caltenor.crono.communication.event.types.CronoEvent.EventType.EventTypeSubSynchroResources
import com.caltenor.crono.communication.event.types.CronoEventSynchronization
import com.caltenor.crono.core.networking.client.DownloadInfo
import com.caltenor.crono.core.storage.CronoStoragePaths
import com.caltenor.crono.entities.CronoResource
import com.caltenor.crono.synchronization.entities.model.CronoIconDownloadable
import com.caltenor.crono.synchronization.issues.CronoManagerSynchroIssues
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class CronoResourcesProcessorTest {

    class Run(val syncId: Int) : CronoResourcesProcessorProtocol {
        val p = CronoResourcesProcessor()
        val done = CountDownLatch(1)
        val finished = AtomicInteger()
        /**
         * Events arrive from bus threads, hence a thread-safe list.
         */
        val events = CopyOnWriteArrayList<CronoEventSynchronization>()
        // ficheros descargados cuando se avisa del final
        @Volatile var downloadedAtEnd = -1
        /**
         * The count is taken inside the callback, so it reflects the files downloaded when the
         * finish is reported; finished lets tests check the callback ran exactly once.
         */
        override fun onFinishProcessResources() { downloadedAtEnd = p.numFilesDownloaded(); finished.incrementAndGet(); done.countDown() }
        override fun warningLongTimeNoReachability() {}
        @Subscribe fun on(e: CronoEventSynchronization) {
            if (e.type == EventTypeSubSynchroResources && e.syncId == syncId) events.add(e)
        }
        fun status(s: Int) = events.filter { it.status == s }
    }

    private lateinit var stub: StubSupport
    private val runs = ArrayList<Run>()

    @Before fun setUp() { stub = StubSupport() }

    /**
     * Every run is unsubscribed so its handler does not keep collecting events after the test.
     */
    @After fun tearDown() { runs.forEach { CronoEventBus.unsubscribe(it) }; stub.server.stop() }

    /**
     * Every resource has timestamp 100 and defaults to files/r<id>.pdf, the path the stub serves
     * once written.
     */
    private fun resource(id: Long, size: Long, path: String = "files/r$id.pdf") = CronoProcessorUtil.parseResource(
        linkedMapOf<String, Any>("id" to id, "title" to "R$id", "size" to size, "timestamp" to 100,
            "externalLocation" to path, "mimeType" to "application/pdf"))

    private fun run(syncId: Int, max: Int, res: List<CronoResource>, icons: List<CronoIconDownloadable> = listOf(),
                    auto: Boolean = false): Run {
        val config = CronoResourcesProcessorConfiguration()
        config.setMaxDownloadParallel(max); config.setSyncId(syncId); config.setEnableAutobalanceParallelDownloads(auto)
        val r = Run(syncId).also { runs += it; CronoEventBus.subscribe(it) }
        // The lists are passed as fresh ArrayLists.
        r.p.processQueueResources(ArrayList(res), ArrayList(icons), config, URL(stub.url), syncId, r)
        assertTrue("delegate not called", r.done.await(30, TimeUnit.SECONDS))
        return r
    }

    /**
     * Counts recorded GET bodies equal to "/" plus the path, so one entry per request for that
     * file.
     */
    private fun gets(path: String) = stub.server.getBodies("get").count { it == "/$path" }

    @Test fun downloadsResourceAndIconWithProgress() {
        // Bytes 0..1199 wrap around as bytes, so any reordering or truncation fails the content
        // comparison.
        val bytes = ByteArray(1200) { it.toByte() }
        stub.write("files/r1001.pdf", bytes)
        stub.write("icons/u1.png", ByteArray(64))
        val r = run(11, 2, listOf(resource(1001, 1200)), listOf(CronoIconDownloadable.instanceWithDesirableNameForUserId(1, "icons/u1.png")))
        // Status 702 events carry DownloadInfo; both the 1200-byte resource and the 64-byte icon
        // reach their totals, and speed is never Int.MAX_VALUE.
        val progress = r.status(702).map { it.data as DownloadInfo }
        assertTrue(progress.any { it.downloaded == 1200L && it.total == 1200L })
        assertTrue(progress.any { it.downloaded == 64L && it.total == 64L })
        assertTrue(progress.none { it.speed == Int.MAX_VALUE })
        // The resource is saved as resource_<id>.<ext> in the content folder and the icon as
        // user_1.png in the icon folder.
        assertArrayEquals(bytes, File(CronoStoragePaths.getPathContentFiles(), "resource_1001.pdf").readBytes())
        assertEquals(64L, File(CronoStoragePaths.getPathIconFiles(), "user_1.png").length())
        assertEquals(listOf(1001L), r.status(3).map { (it.data as CronoResource).identification })
        assertEquals(1, r.status(4).size)
        assertEquals(1, r.status(6).size)
        // The count of 2 includes the icon.
        assertEquals(2, r.downloadedAtEnd)
        assertEquals(0, r.p.numFilesFailedDownloading())
        assertEquals(100, r.p.globalProgress)
        assertEquals(1, r.finished.get())
        // la carpeta temporal se borra justo despues de avisar al delegado
        val temp = File(CronoStoragePaths.getContext().filesDir, "crono/temp/11")
        val end = System.currentTimeMillis() + 2000
        while (temp.exists() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse(temp.exists())
    }

    @Test fun smallestFirstAndParallelLimitBalanced() {
        val sizes = listOf(1001L to 700000L, 1002L to 600000L, 1003L to 2000L, 1004L to 1000L)
        sizes.forEach { (id, size) -> stub.write("files/r$id.pdf", ByteArray(size.toInt())) }
        // 4 -> 3 (grande entre los primeros) -> 4 con los pequeños -> 3 y 2 con los grandes
        val mixed = run(12, 4, sizes.map { resource(it.first, it.second) }, auto = true)
        // Status 1 events list the resources in ascending size, 1000, 2000, 600000, 700000.
        assertEquals(listOf(1004L, 1003L, 1002L, 1001L), mixed.status(1).map { (it.data as CronoResource).identification })
        // With autobalance on, the limit of 4 ends at 2.
        assertEquals(2, mixed.p.maxDownloadParallel)
        assertEquals(4, mixed.downloadedAtEnd)
        // solo grandes: baja hasta 1 y aun asi se descargan todos, una vez cada uno
        val big = run(13, 4, listOf(resource(1001, 700000), resource(1002, 600000)), auto = true)
        // With only large files the limit falls to 1, and both files still count as downloaded.
        assertEquals(1, big.p.maxDownloadParallel)
        assertEquals(listOf(2, 2), listOf(gets("files/r1001.pdf"), gets("files/r1002.pdf")))
        assertEquals(2, big.downloadedAtEnd)
    }

    @Test fun wrongSizeRetriedThreeTimesAndNotFoundNever() {
        stub.write("files/r1007.pdf", ByteArray(400))
        // 1007 is served with 400 bytes but declares 500; 1008 points to a path the stub never
        // wrote.
        val r = run(14, 1, listOf(resource(1007, 500), resource(1008, 300, "files/missing.pdf")))
        // The wrong-size file is requested 4 times, the first try plus three retries, while the
        // missing file is requested only once.
        assertEquals(4, gets("files/r1007.pdf"))
        assertEquals(1, gets("files/missing.pdf"))
        assertEquals(0, r.downloadedAtEnd)
        assertEquals(2, r.p.numFilesFailedDownloading())
        val issues = CronoManagerSynchroIssues.sharedInstance().getIssuesForSyncId(14)
        // Each failure is recorded as an issue of type 2 for syncId 14, with codes 100005 and
        // 800019 in that order.
        assertEquals(listOf(2 to 100005, 2 to 800019), issues.map { it.type to it.error.code })
        assertEquals(2, r.status(5).size)
        assertEquals(1, r.finished.get())
    }

    @Test fun emptyListsFinishAtOnce() {
        // With nothing to download, the delegate is still called once and one status 6 event is
        // sent.
        val r = run(15, 2, listOf())
        assertEquals(1, r.finished.get())
        assertEquals(1, r.status(6).size)
        assertEquals(0, r.downloadedAtEnd)
    }
}
