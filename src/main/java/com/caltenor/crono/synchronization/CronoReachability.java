/*
 * Picks the server to sync with and reports whether any network is up. Discovery probes the local
 * servers in the order they are listed, blocking on each request, and falls back to the external
 * server. asyncDiscoverReachabledServerForUser runs this off the calling thread and delivers the
 * result only as a CronoEventReachability event.
 */
package com.caltenor.crono.synchronization;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caltenor.crono.communication.event.manager.CronoEventBus;
import com.caltenor.crono.communication.event.types.CronoEventReachability;
import com.caltenor.crono.core.logger.CronoLogManager;
import com.caltenor.crono.core.model.Server;
import com.caltenor.crono.core.networking.client.CronoWSClient;
import com.caltenor.crono.core.storage.CronoStoragePaths;

import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;

/*
    Descubre con que servidor sincronizar: el primer servidor local (ajuste crono_local_servers,
    URLs separadas por comas) que responde a GET /ping; si ninguno, el externo (crono_central_url).
 */
public class CronoReachability {

    public static final String DEFAULT_CENTRAL_URL = "https://www.school-content.example";

    private static CronoReachability instance;

    public static synchronized CronoReachability sharedInstance() {
        if (instance == null) {
            instance = new CronoReachability();
        }
        return instance;
    }

    /* Publica el servidor encontrado como CronoEventReachability desde un hilo propio */
    public void asyncDiscoverReachabledServerForUser(String loginUser) {
        // The blocking calls in discoverServer need a background thread, since Android rejects
        // network I/O on the main thread.
        new Thread(() -> CronoEventBus.publish(new CronoEventReachability(discoverServer())), "crono-reachability").start();
    }

    private Server discoverServer() {
        String locals = CronoWSClient.setting("crono_local_servers");
        if (locals != null) {
            for (String candidate : locals.split(",")) {
                String url = CronoWSClient.noSlash(candidate.trim());
                // Skips the blanks left by stray or trailing commas; for example, "a, ,b" probes
                // only a and b.
                if (url.isEmpty()) continue;
                // Any exception, including a URL the request builder rejects, is caught below and
                // the next candidate is tried; non-2xx responses are closed and skipped as well.
                try (Response r = CronoWSClient.http(3).newCall(new Request.Builder().url(url + "/ping").build()).execute()) {
                    if (r.isSuccessful()) {
                        CronoLogManager.sharedInstance().info("[REACHABILITY] Servidor local: " + url);
                        return server(url, true);
                    }
                } catch (Exception e) {
                    CronoLogManager.sharedInstance().info("[REACHABILITY] Sin respuesta de " + url);
                }
            }
        }
        return getExternalServer();
    }

    /* ¿Hay red activa? */
    public boolean isReachable() {
        ConnectivityManager cm = (ConnectivityManager) CronoStoragePaths.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Reports only a connected network, not whether any server answers.
        return info != null && info.isConnected();
    }

    public Server getExternalServer() {
        String central = CronoWSClient.setting("crono_central_url");
        // Throws IllegalArgumentException if crono_central_url is set but is not a valid URL.
        return server(central != null ? central : DEFAULT_CENTRAL_URL, false);
    }

    private static Server server(String url, boolean local) {
        try {
            URL baseUrl = new URL(url);
            return new Server(baseUrl.getAuthority(), baseUrl, local);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("URL de servidor no valida: " + url, e);
        }
    }
}
