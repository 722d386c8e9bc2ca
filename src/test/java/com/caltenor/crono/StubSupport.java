/*
 * Points the client at a CronoStubServer on the loopback address and fills the folder that server
 * reads from. The constructor creates a new temporary folder, starts the server on a free port,
 * and writes the server's URL into the crono_central_url preference, so client code that reads
 * that preference later sends its requests there. Files written with write, content and files land
 * under data at the relative paths the client requests. session is independent of the server: it
 * builds a CronoSession and installs it as the current session. Callers own the server and must
 * stop it.
 */
package com.caltenor.crono;

import com.caltenor.common.utils.SharedPreferencesRepository;
import com.caltenor.crono.entities.CronoSchool;
import com.caltenor.crono.entities.CronoSession;
import com.caltenor.crono.entities.CronoUser;
import com.caltenor.crono.entities.educational.CronoLevel;
import com.caltenor.crono.entities.user.CronoRole;
import com.caltenor.crono.session.CronoSessionManager;

import org.koin.java.KoinJavaComponent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.CronoStubServer;

/**
 * Pruebas contra el servidor sustituto en 127.0.0.1: carpeta de datos, ajuste crono_central_url apuntando a el,
 * ficheros de ContentFixtures en las rutas del cliente (colegio 1, nivel 7, usuario 1) y sesion actual.
 */
public final class StubSupport {

    public final File data;
    public final CronoStubServer server;
    public final String url;

    public StubSupport() throws IOException {
        data = Files.createTempDirectory("stub").toFile();
        // Port 0 lets the server choose a free port, which is why url is built from getPort only
        // after start.
        server = new CronoStubServer(data, 0);
        server.start();
        url = "http://127.0.0.1:" + server.getPort();
        setting("crono_central_url", url);
    }

    public static void setting(String key, String value) {
        // The repository is looked up through Koin on every call, so a Koin context must already
        // be running when this is called.
        KoinJavaComponent.<SharedPreferencesRepository>get(SharedPreferencesRepository.class).setStringToSharedPreferences(key, value);
    }

    public void write(String path, String text) throws IOException {
        // getBytes uses the platform default charset.
        write(path, text.getBytes());
    }

    public void write(String path, byte[] bytes) throws IOException {
        File file = new File(data, path);
        // The result of mkdirs is ignored; if the folders cannot be made, Files.write throws
        // instead.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /* Los cuatro JSON: general en la ruta del rol ("teacher/1/7/1", "student/1/7/1", "grade/1/7/<grado>") y users */
    public void content(String generalPath, String contentGeneral, String structureGeneral) throws IOException {
        write("api/content/" + generalPath + ".json", contentGeneral);
        write("api/structure/" + generalPath + ".json", structureGeneral);
        // The users files always go to school 1, level 7, whatever generalPath is.
        write("api/content/users/1/7.json", ContentFixtures.contentUsers());
        write("api/structure/users/1/7.json", ContentFixtures.structureUsers());
    }

    /* Ficheros de los recursos 1001.. ("ext:tamaño") e iconos de ContentFixtures */
    public void files(String... resources) throws IOException {
        for (int i = 0; i < resources.length; i++) {
            // Each spec is "ext:size" and its index picks the id, e.g. {"pdf:1200", "pdf:3"}
            // writes 1001 with 1200 zero bytes and 1002 with 10, since sizes below 10 are raised
            // to 10; a spec without ':' throws.
            String[] spec = resources[i].split(":");
            write(ContentFixtures.externalLocation(1001 + i, spec[0]), new byte[Math.max(Integer.parseInt(spec[1]), 10)]);
        }
        for (String icon : new String[]{"icons/u1.png", "icons/s30.png", "icons/t20.png"}) {
            write(icon, new byte[64]);
        }
    }

    /* Sesion actual: usuario 1 (profesor de ContentFixtures) en el colegio 1 y el nivel 7, con el rol dado */
    public static CronoSession session(long role) {
        CronoUser user = new CronoUser();
        user.identification = ContentFixtures.TEACHER;
        user.name = "Ana";
        user.loginUser = "ana";
        CronoSession session = new CronoSession();
        session.setUser(user);
        CronoSchool school = new CronoSchool();
        school.schoolId = 1;
        session.setSchool(school);
        CronoLevel level = new CronoLevel();
        level.identification = ContentFixtures.STAGE;
        session.setActiveLevel(level);
        CronoRole loggedRole = new CronoRole();
        loggedRole.identification = role;
        session.setLoggedRole(loggedRole);
        // The logged role is also added to the user's own role list, so code that checks either
        // place sees it.
        session.getUser().roles.add(loggedRole);
        session.setToken("token-inicial");
        // Replaces the shared current session, so the last call in a test decides which session
        // other code sees.
        CronoSessionManager.sharedInstance().updateSession(session);
        return session;
    }
}
