/*
 * Robolectric tests of three storage steps of a sync, each run against the loopback server from
 * StubSupport. The content processor stores the general and user JSON in the database and keeps
 * copies on disk. The resources processor downloads zip resources and unpacks them, and the
 * cleaner removes files that no stored resource names. setUp creates a fresh StubSupport for each
 * test. tearDown stops its server and unsubscribes the test, because one test subscribes to
 * CronoEventBus and collects CronoEventSynchronization events into events. runContent and waitFor
 * turn the asynchronous callbacks into blocking checks that fail once a time limit runs out.
 */
package com.caltenor.crono.core.storage;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.caltenor.crono.ContentFixtures;
import com.caltenor.crono.StubSupport;
import com.caltenor.crono.communication.event.manager.CronoEventBus;
import com.caltenor.crono.communication.event.types.CronoEventSynchronization;
import com.caltenor.crono.content.CronoContent;
import com.caltenor.crono.core.model.Server;
import com.caltenor.crono.core.utils.AsyncTaskCompletionBlock;
import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.entities.CronoError;
import com.caltenor.crono.entities.CronoResource;
import com.caltenor.crono.entities.CronoSession;
import com.caltenor.crono.entities.educational.CronoClass;
import com.caltenor.crono.entities.educational.CronoLevel;
import com.caltenor.crono.synchronization.CronoCleaner;
import com.caltenor.crono.synchronization.entities.processes.CronoContentProcessor;
import com.caltenor.crono.synchronization.entities.processes.CronoResourcesProcessor;
import com.caltenor.crono.synchronization.entities.processes.CronoResourcesProcessorConfiguration;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CronoStorageTest {

    private StubSupport stub;
    /**
     * Events may be posted from worker threads while the test thread reads the list, hence a
     * copy-on-write list.
     */
    private final List<CronoEventSynchronization> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = new StubSupport();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never subscribed.
        CronoEventBus.unsubscribe(this);
        stub.server.stop();
    }

    @Subscribe
    public void onEvent(CronoEventSynchronization event) {
        events.add(event);
    }

    @Test
    public void contentSaveStepStoresMovesAndExcludesClassesNoLongerArriving() throws Exception {
        CronoStorageManager storage = CronoStorageManager.sharedInstance();
        // Seeds level 8 for user 1 and level 7 for user 9 to show later which rows the content
        // step replaces.
        assertTrue(storage.saveEntities(new ArrayList<>(List.of(level(8, 1), level(7, 9)))));
        CronoSession session = StubSupport.session(18);
        stub.content("teacher/1/7/1", ContentFixtures.contentGeneral(), ContentFixtures.structureGeneral());
        // runContent returns the processor's error, so null means the step reported no error.
        assertNull(runContent(session));

        CronoContent content = CronoContent.sharedInstance();
        assertEquals("Luis", content.getUser(2).name);
        assertNotNull(content.getResource(1001));
        assertEquals(List.of(101L, 102L), ids(content.getClassesForUser(session.getUser(), 7)));
        // Los niveles de la etapa 7 se sustituyen; los de otra etapa quedan
        List<String> levels = new ArrayList<>();
        // Joins id and user_id as "id/user_id" so the table compares as a single sorted list of
        // strings.
        try (Cursor c = storage.getReadableDatabase().rawQuery("SELECT id || '/' || user_id FROM levels ORDER BY id, user_id", null)) {
            while (c.moveToNext()) levels.add(c.getString(0));
        }
        // 7/1, 7/2 and 7/3 come from the served content, the seeded 7/9 is gone, and 8/1 from the
        // other stage is kept.
        assertEquals(List.of("7/1", "7/2", "7/3", "8/1"), levels);
        for (String name : new String[]{"content_general.json", "structure_general.json", "content_users.json", "structure_users.json"}) {
            assertTrue(name, new File(CronoStoragePaths.getPathSyncLatestJSON(), name).isFile());
        }
        // After a successful step the files have been moved out of the temporary sync folder,
        // which must be left empty.
        assertEquals(0, new File(CronoStoragePaths.createPathOnTemporalPath("sync")).list().length);

        // La clase 102 ya no llega: se guarda con el usuario excluido
        stub.content("teacher/1/7/1", ContentFixtures.contentGeneral(), ContentFixtures.structureGeneral(101));
        assertNull(runContent(session));
        assertEquals(List.of(101L), ids(content.getClassesForUser(session.getUser(), 7)));
        // User 2 keeps class 102, because only the user for whom the class no longer arrives is
        // excluded.
        assertEquals(List.of(101L, 102L), ids(content.getClassesForUser(content.getUser(2), 7)));
        CronoClass stored = storage.loadClasses().stream().filter(c -> c.getIdentification() == 102).findFirst().get();
        assertEquals(List.of(1L), stored.getExcludedUsers());
        // classesModified is keyed by class id and must hold only the class whose exclusions
        // changed.
        assertEquals(Set.of(102L), CronoContent.classesModified.keySet());
    }

    @Test
    public void resourcesCopyStepUnpacksZipAndReportsBadZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds in memory a zip with a single entry web/index.html.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("web/index.html"));
            zip.write("<p>hola</p>".getBytes());
            zip.closeEntry();
        }
        // These paths must match ContentFixtures.externalLocation(id, "zip"), because resource()
        // builds each download location from it.
        stub.write("files/r1003.zip", bytes.toByteArray());
        stub.write("files/r1004.zip", "no es un zip".getBytes());
        // The declared size equals the real length of the zip.
        CronoResource good = resource(1003, bytes.size());
        CronoEventBus.subscribe(this);
        CronoResourcesProcessorConfiguration config = new CronoResourcesProcessorConfiguration();
        // One download at a time, so the two resources are processed one after the other.
        config.setMaxDownloadParallel(1);
        config.setSyncId(5);
        CronoResourcesProcessor processor = new CronoResourcesProcessor();
        // Resource 1004 declares 12 bytes, the length of the text served for it, so only the
        // unpacking step can fail.
        processor.processQueueResources(new ArrayList<>(List.of(good, resource(1004, 12))), new ArrayList<>(), config,
                new URL(stub.url), 5, null);
        // Waits until both resources have been counted, either as downloaded or as failed.
        waitFor(() -> processor.numFilesDownloaded() + processor.numFilesFailedDownloading() == 2);

        assertEquals(1, (int) processor.numFilesFailedDownloading());
        // The bad zip must show up as a status 5 event that carries CronoError 600001.
        assertTrue(events.stream().anyMatch(e -> e.status == 5 && e.data instanceof CronoError && ((CronoError) e.data).code == 600001));
        File folder = new File(CronoStoragePaths.getPathContentFiles(), CronoStorageUtils.generateNameFileForResource(good));
        assertEquals("<p>hola</p>", new String(Files.readAllBytes(new File(folder, "web/index.html").toPath())));
        // The stored resource points to the unpacked folder by its name, relative to the content
        // files folder.
        assertEquals(folder.getName(), CronoContent.sharedInstance().getResource(1003).getInternalRelativeLocation());
    }

    @Test
    public void cleanerKeepsNamedFilesAndRemovesOrphans() throws Exception {
        CronoResource pdf = resource(1001, 10), web = resource(1003, 10);
        pdf.setNameFileInDisc("resource_1001.pdf");
        // The pdf is referenced by a file name; the web resource is referenced by a folder name.
        pdf.setInternalRelativeLocation("resource_1001.pdf");
        web.setInternalRelativeLocation("resource_1003");
        assertTrue(CronoStorageManager.sharedInstance().saveResource(pdf));
        assertTrue(CronoStorageManager.sharedInstance().saveResource(web));
        File dir = new File(CronoStoragePaths.getPathContentFiles());
        // resource_1004.pdf and old/ belong to no saved resource, so the cleaner should remove
        // both.
        for (String name : new String[]{"resource_1001.pdf", "resource_1003/index.html", "resource_1004.pdf", "old/index.html"}) {
            File file = new File(dir, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[8]);
        }
        CountDownLatch done = new CountDownLatch(1);
        // Only completed releases the latch; errors are ignored, so a failing clean shows up as a
        // timeout at the await.
        CronoCleaner.sharedInstance().asyncCleanOrphanResourcesOnCompletion(new AsyncTaskCompletionBlock() {
            public void completed() { done.countDown(); }
            public void onError(CronoError error) { }
            public void onError(String info) { }
            public int progress() { return 0; }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        String[] left = dir.list();
        Arrays.sort(left);
        // Both the orphan file and the orphan folder are removed, and the referenced folder stays.
        assertArrayEquals(new String[]{"resource_1001.pdf", "resource_1003"}, left);
        assertTrue(new File(dir, "resource_1003/index.html").isFile());
    }

    private CronoError runContent(CronoSession session) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the lambda hand back the error; the await below makes sure the
        // callback has run and overwritten the initial value.
        CronoError[] error = {new CronoError(-1)};
        new CronoContentProcessor().processGeneralAndUsersForSession(session, new Server("stub", new URL(stub.url), true), 1,
                (e, resources, icons) -> { error[0] = e; done.countDown(); });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return error[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds, then asserts once more so that a
        // timeout fails here.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    private static CronoLevel level(long id, long userId) {
        CronoLevel level = new CronoLevel();
        level.identification = id;
        level.userId = userId;
        return level;
    }

    private static CronoResource resource(long id, long size) {
        // Builds the resource from JSON, with the same external location that the stub files use.
        return JSONUtils.fromJson("{\"identification\":" + id + ",\"title\":\"R" + id + "\",\"size\":" + size
                + ",\"externalLocation\":\"" + ContentFixtures.externalLocation(id, "zip") + "\",\"mimeType\":\"application/zip\"}", CronoResource.class);
    }

    private static List<Long> ids(List<CronoClass> classes) {
        return classes.stream().map(CronoClass::getIdentification).collect(Collectors.toList());
    }
}
