/*
 * Parses content and structure JSON through CronoContentProcessor and checks the entity graph it
 * builds. Each helper writes the JSON text to a temporary file and passes its path. The processor
 * appends classes, resources, icons, users and levels to this test's lists. Entities are compared
 * as flattened strings of their identification and chosen JSON properties, and an error result
 * becomes its numeric code, with 0 for success. The last test first saves resources to storage so
 * the parse must decide, by timestamp, size and location, whether a parsed resource takes the
 * stored disc data.
 */
package com.caltenor.crono.synchronization.entities.processes;

import static com.caltenor.crono.ContentFixtures.*;
import static java.util.stream.Collectors.*;
import static org.junit.Assert.*;

import com.caltenor.common.utils.SharedPreferencesRepository;
import com.caltenor.crono.content.CronoContent;
import com.caltenor.crono.core.storage.CronoStorageManager;
import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.entities.*;
import com.caltenor.crono.entities.educational.*;
import com.caltenor.crono.synchronization.entities.model.CronoIconDownloadable;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CronoContentProcessorParseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new instance per test, so these lists start empty in each test but keep
     * growing across calls within one test, which is why some tests clear them before parsing
     * again.
     */
    private final ArrayList<CronoClass> classes = new ArrayList<>();
    private final ArrayList<CronoResource> resources = new ArrayList<>();
    private final ArrayList<CronoIconDownloadable> icons = new ArrayList<>();
    private final ArrayList<CronoUser> users = new ArrayList<>();
    private final ArrayList<CronoLevel> levels = new ArrayList<>();

    /**
     * Every call creates a distinct file, so content and structure never overwrite each other; the
     * text is written with the platform default charset.
     */
    private String file(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }

    /**
     * A null argument becomes a path under /nada that the test never writes, which drives the
     * missing-file error instead of a parse error.
     */
    private int general(String content, String structure) throws Exception {
        return code(CronoContentProcessor.processGeneralFromContentPath(content == null ? "/nada/c.json" : file(content),
                structure == null ? "/nada/s.json" : file(structure), classes, resources, icons));
    }

    /**
     * Only the content may be missing here; the structure is always written to a file.
     */
    private int users(String content, String structure, CronoLevel level) throws Exception {
        return code(CronoContentProcessor.processUsersfromContentPath(content == null ? "/nada/c.json" : file(content),
                file(structure), users, levels, icons, level));
    }

    /**
     * Mapping null to 0 lets every assertion compare plain ints, with 0 meaning the parse
     * succeeded.
     */
    private static int code(CronoError error) {
        return error == null ? 0 : error.code;
    }

    // "[id:campo:..., ...]" de las entidades (por sus campos)
    private static String ids(List<?> list, String... fields) {
        // Converting through JSONUtils to a Map lets one helper read any entity by its JSON
        // property names; an absent property prints as "null", as in "71:0:NOEVALUABLE:null:null".
        return list.stream().map(o -> {
            Map m = JSONUtils.convert(o, Map.class);
            // For subject 30 with field "classId", this yields "30:101".
            return m.get("identification") + Arrays.stream(fields).map(k -> ":" + m.get(k)).collect(joining());
        }).collect(toList()).toString();
    }

    // Recursos únicos devueltos con su nameFileInDisc, e iconos, ordenados
    private String names() {
        // Both lists are sorted so the result does not depend on processing order; the empty
        // string forces the two list toStrings to be joined as text.
        return resources.stream().map(r -> r.getIdentification() + "=" + r.getNameFileInDisc()).sorted().collect(toList())
                + "" + icons.stream().map(i -> i.desirableName).sorted().collect(toList());
    }

    @Test
    public void generalParseBuildsClassesResourcesAndIcons() throws Exception {
        assertEquals(0, general(contentGeneral(), structureGeneral()));
        assertEquals("[101, 102]", ids(classes));
        CronoClass c = classes.get(0);
        assertEquals("[1]", ids(c.getTeachers()));
        assertEquals("[1]", ids(c.getCoordinators()));
        assertEquals("[2, 3]", ids(c.getLearners()));
        assertEquals("1ESO", c.getGrade().name);
        assertEquals("A", c.getGroup());
        // Subject 30 appears in both classes, and each appearance carries its own classId, 101
        // here and 102 in the next line.
        assertEquals("[30:101:LOMCE:subject_30.png]", ids(c.getSubjects(), "classId", "subjectProgramType", "innerNameIcon"));
        assertEquals("[30:102]", ids(classes.get(1).getSubjects(), "classId"));
        CronoSubject subject = c.getSubjects().get(0);
        assertEquals("[50, 51]", ids(subject.getProjects()));
        CronoProject project = subject.getProjects().get(0);
        assertEquals("[1001]", ids(project.getResources()));
        assertEquals("[1002]", ids(project.getAdditionalResources()));
        assertEquals("PDF", project.getResources().get(0).getType().name);
        // Resource 1002 is an additional resource of project 50 and a main resource of project 51.
        assertEquals("[1002]", ids(subject.getProjects().get(1).getResources()));

        assertEquals("[70, 71]", ids(c.getTasks()));
        // Task 71 has no subject, so subjectId is 0, and its evaluable type and type name stay
        // null.
        assertEquals("[70:30:EVALUABLE:MANUAL:Ejercicio, 71:0:NOEVALUABLE:null:null]",
                ids(c.getTasks(), "subjectId", "typeTask", "typeTaskEvaluable", "typeName"));
        CronoTask task = c.getTasks().get(0);
        assertEquals("1T", task.evaluationPeriod.name);
        assertEquals("[1003]", ids(task.resources));
        assertEquals("[90:2, 91:3]", ids(task.learnerEvaluations, "userId"));
        assertEquals("[1004]", ids(c.getTasks().get(1).resources));

        assertEquals("[110]", ids(c.getLibraryCollections()));
        CronoCollection home = c.getLibraryCollections().get(0);
        assertEquals("[1004]", ids(home.resources));
        assertEquals("[111]", ids(home.children));
        assertEquals("[1001]", ids(home.children.get(0).resources));

        // Resource 1001 is listed in a project and in a collection but appears once here;
        // nameFileInDisc is null because nothing was stored on disc. The icons cover a resource
        // type, a subject and a user face.
        assertEquals("[1001=null, 1002=null, 1003=null, 1004=null][resourcetype_20.png, subject_30.png, user_1.png]", names());
        assertEquals("user_1.png", c.getTeachers().get(0).innerNameIconFace);
        // Besides filling the lists, the parse stores "11" under the "refId_1" preference, read
        // back through the Koin-provided repository.
        assertEquals("11", KoinJavaComponent.<SharedPreferencesRepository>get(SharedPreferencesRepository.class).getStringFromSharedPreferences("refId_1"));

        // una subasignatura que no está en el contenido se salta, con sus proyectos
        classes.clear();
        // Only the structure changes, so the parse still returns 0 and just drops the unmatched
        // sub-subject and its project, leaving project 50; resources and icons keep the first
        // parse's entries and are not checked again.
        assertEquals(0, general(contentGeneral(), structureGeneral().replace("{\"id\":31,\"projects\"", "{\"id\":32,\"projects\"")));
        assertEquals("[50]", ids(classes.get(0).getSubjects().get(0).getProjects()));
    }

    @Test
    public void usersParseGivesEachUserALevelEntry() throws Exception {
        CronoLevel level = new CronoLevel();
        level.identification = STAGE;
        level.name = "ESO";
        // The passed level gives each user's entry its identification and name.
        assertEquals(0, users(contentUsers(), structureUsers(), level));
        assertEquals("[1, 2, 3]", ids(users));
        // Every user gets its own entry with userId filled in: users 1, 2 and 3 map to "7:1:ESO",
        // "7:2:ESO" and "7:3:ESO".
        assertEquals("[7:1:ESO, 7:2:ESO, 7:3:ESO]", ids(levels, "userId", "name"));
        // Roles are per user: user 1 has role 18 and user 3 has role 16.
        assertEquals("[18][16]", ids(levels.get(0).roles) + ids(levels.get(2).roles));
        // The passed level keeps userId 0, so the entries are separate objects rather than the
        // same level updated.
        assertEquals(0, level.userId);
        // The users parse adds no resources and only user 1's face icon.
        assertEquals("[][user_1.png]", names());
    }

    @Test
    public void errorCodes() throws Exception {
        // noStage has no stage; stage is an unterminated prefix that each case below completes
        // with its own keys.
        String noStage = "{\"id\":7}", stage = "{\"id\":7,\"stage\":{\"id\":\"7\"";
        // 400001 comes back when either path was never written.
        assertEquals(400001, general(null, structureGeneral()));
        assertEquals(400001, general(contentGeneral(), null));
        // 200001 covers text that is not JSON, content without the expected keys and a structure
        // without a stage.
        assertEquals(200001, general("{no es json", structureGeneral()));
        assertEquals(200001, general(contentGeneral(), "[1,"));
        assertEquals(200001, general("{\"otro\":[]}", structureGeneral()));
        assertEquals(200001, general(contentGeneral(), noStage));
        // 200002 comes back when the stage has only one of schoolclasses and users.
        assertEquals(200002, general(contentGeneral(), stage + ",\"schoolclasses\":[]}}"));
        assertEquals(200002, general(contentGeneral(), stage + ",\"users\":[]}}"));
        // None of the eight failed parses left anything in the output lists.
        assertTrue(classes.isEmpty() && resources.isEmpty());

        CronoLevel level = new CronoLevel();
        assertEquals(400001, users(null, structureUsers(), level));
        assertEquals(200001, users("nada", structureUsers(), level));
        assertEquals(200001, users("{}", structureUsers(), level));
        assertEquals(200001, users(contentUsers(), noStage, level));
        // For users, a stage with neither key gives 200001 rather than the 200002 of the general
        // parse.
        assertEquals(200001, users(contentUsers(), stage + "}}", level));
        assertTrue(users.isEmpty() && levels.isEmpty());
    }

    @Test
    public void resourceCopiesKeepTheirListingFlags() throws Exception {
        assertEquals(0, general(contentGeneral(), structureGeneral()));
        List<CronoProject> projects = classes.get(0).getSubjects().get(0).getProjects();
        String[] flags = {"filter", "studentAvailableOffline", "teacherAvailableOffline", "activityOrder"};
        // The copy of 1001 in project 50 keeps filter 1, studentAvailableOffline true,
        // teacherAvailableOffline false and activityOrder 2.
        assertEquals("[1001:1:true:false:2]", ids(projects.get(0).getResources(), flags));
        // The copy of 1001 in the library collection has defaults, 0, null, null and 0, so the
        // flags belong to each listing and not to the shared resource.
        assertEquals("[1001:0:null:null:0]", ids(classes.get(0).getLibraryCollections().get(0).children.get(0).resources, flags));
        // The same resource 1002 has filter 2 as an additional resource of project 50 and filter 1
        // as a main resource of project 51.
        assertEquals("[1002:2]", ids(projects.get(0).getAdditionalResources(), "filter"));
        assertEquals("[1002:1]", ids(projects.get(1).getResources(), "filter"));
    }

    /**
     * Builds a resource through parseResource, marks it as on disc with name "disc"+id, relative
     * location "r/"+id and a real size, saves it and refreshes the content structure; saveResource
     * must return true.
     */
    private static void store(long id, long timestamp, long size, String location) {
        CronoResource r = CronoProcessorUtil.parseResource((LinkedHashMap) JSONUtils.getMapFromJsonString("{\"id\":" + id
                + ",\"timestamp\":" + timestamp + ",\"size\":" + size + ",\"externalLocation\":\"" + location + "\"}"));
        r.setNameFileInDisc("disc" + id);
        r.setInternalRelativeLocation("r/" + id);
        r.setRealSizeInDisc(size);
        assertTrue(CronoStorageManager.sharedInstance().saveResource(r));
        CronoContent.sharedInstance().refreshStructureClassesWithResource(r);
    }

    @Test
    public void storedResourceInnerParamsFollowTimestampRule() throws Exception {
        // Equal timestamp is enough; 1002 then shows an older resource passing when size and
        // location match the content.
        store(1001, RESOURCE_TIMESTAMP, 5, externalLocation(1001, "pdf"));      // igual de nuevo: pasa
        store(1002, RESOURCE_TIMESTAMP - 1, 800, externalLocation(1002, "pdf")); // más viejo, mismo tamaño y sitio: pasa
        store(1003, RESOURCE_TIMESTAMP - 1, 5, externalLocation(1003, "zip"));   // más viejo, otro tamaño: no
        store(1004, RESOURCE_TIMESTAMP - 1, 400, "otro/r1004.pdf");             // más viejo, otro sitio: no
        // Resources that pass get the stored disc name; 1003 and 1004 stay null.
        assertEquals(0, general(contentGeneral(), structureGeneral()));
        assertTrue(names(), names().startsWith("[1001=disc1001, 1002=disc1002, 1003=null, 1004=null]"));
        // The merged resource takes disc name, relative location and real size 5 from storage but
        // keeps the size 1200 from the content.
        assertEquals("[1001:disc1001:r/1001:5:1200]", ids(classes.get(0).getSubjects().get(0).getProjects().get(0).getResources(),
                "nameFileInDisc", "internalRelativeLocation", "realSizeInDisc", "size"));

        // Saving 1003 again with a newer timestamp replaces the older stored entry, and its
        // different location no longer matters.
        store(1003, RESOURCE_TIMESTAMP + 1, 5, "otro/r1003.zip");                // más nuevo: pasa siempre
        // Resources are cleared so names() reflects only the second parse; classes are not checked
        // again.
        resources.clear();
        assertEquals(0, general(contentGeneral(), structureGeneral()));
        assertTrue(names(), names().contains("1003=disc1003"));
    }
}
