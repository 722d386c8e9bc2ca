/*
 * Keeps the signed-in session in memory and persists it as JSON in SharedPreferences, reached
 * through Koin. updateSession writes a per-user key and a last-user pointer; getCurrentSession
 * reloads from that pointer when memory is empty; removeSessionForUserId clears all three. The
 * token refresh runs asynchronously and reports only through CronoEventBus as
 * EventTypeReloadToken, never by return value.
 */
package com.caltenor.crono.session;

import android.content.Context;

import com.caltenor.common.utils.SharedPreferencesRepository;
import com.caltenor.crono.communication.event.manager.CronoEventBus;
import com.caltenor.crono.communication.event.types.CronoEvent;
import com.caltenor.crono.core.model.Server;
import com.caltenor.crono.core.networking.client.CronoWSClient;
import com.caltenor.crono.core.storage.CronoStoragePaths;
import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.entities.CronoSession;
import com.caltenor.crono.entities.CronoUser;

import org.koin.java.KoinJavaComponent;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*
    Sesion actual: en memoria y guardada en SharedPreferences como JSON por usuario
    (crono_session_<userId>; crono_session_last = usuario de la ultima sesion guardada).
 */
public class CronoSessionManager {

    /**
     * Per-user key prefix: for user 42 the session is stored under crono_session_42.
     */
    private static final String KEY_SESSION = "crono_session_";
    private static final String KEY_LAST = "crono_session_last";

    private static CronoSessionManager instance;
    private Context context;
    private CronoSession currentSession;

    /* Se recrea si cambia el contexto de la app (nueva Application) */
    public static synchronized CronoSessionManager sharedInstance() {
        // The contexts are compared by reference, and a new instance starts with no session in
        // memory, so the next getCurrentSession reads it back from preferences.
        if (instance == null || instance.context != CronoStoragePaths.getContext()) {
            instance = new CronoSessionManager();
            instance.context = CronoStoragePaths.getContext();
        }
        return instance;
    }

    private SharedPreferencesRepository prefs() {
        return KoinJavaComponent.get(SharedPreferencesRepository.class);
    }

    /* Sin sesion en memoria se recupera la ultima guardada */
    public synchronized CronoSession getCurrentSession() {
        // When nothing is stored, currentSession stays null, and the preferences are read again on
        // the next call.
        if (currentSession == null) {
            String userId = prefs().getStringFromSharedPreferences(KEY_LAST);
            String json = userId != null ? prefs().getStringFromSharedPreferences(KEY_SESSION + userId) : null;
            currentSession = json != null ? JSONUtils.fromJson(json, CronoSession.class) : null;
        }
        return currentSession;
    }

    public CronoUser getUser() {
        CronoSession session = getCurrentSession();
        return session != null ? session.getUser() : null;
    }

    public synchronized void updateSession(CronoSession session) {
        currentSession = session;
        // Both session and its user must be non-null, or this throws NullPointerException before
        // anything is saved.
        String userId = String.valueOf(session.getUser().identification);
        prefs().setStringToSharedPreferences(KEY_SESSION + userId, JSONUtils.toJson(session));
        // The last-user pointer is written after the session JSON, so it names a user whose
        // session has just been stored.
        prefs().setStringToSharedPreferences(KEY_LAST, userId);
    }

    public synchronized boolean removeSessionForUserId(long userId) {
        String key = KEY_SESSION + userId;
        // Captured before removal, so the result says whether this user had a saved session.
        boolean existed = prefs().getStringFromSharedPreferences(key) != null;
        prefs().removeFromSharedPreferences(key);
        // The last-user pointer is cleared only when it names this user; a pointer to another user
        // stays intact.
        if (String.valueOf(userId).equals(prefs().getStringFromSharedPreferences(KEY_LAST))) {
            prefs().removeFromSharedPreferences(KEY_LAST);
        }
        if (currentSession != null && currentSession.getUser() != null && currentSession.getUser().identification == userId) {
            currentSession = null;
        }
        return existed;
    }

    /* POST <servidor>/token con login y token actuales; publica EventTypeReloadToken con el nuevo token o un CronoError */
    public void reloadTokenCurrentSessionOnServer(Server server) {
        CronoSession session = getCurrentSession();
        HashMap<String, Object> data = new HashMap<>();
        if (session != null) {
            data.put("token", session.getToken());
            data.put("loginUser", session.getUser() != null ? session.getUser().loginUser : null);
        }
        Request request = new Request.Builder().url(CronoWSClient.noSlash(server.getBaseUrl().toString()) + "/token")
                .post(RequestBody.create(JSONUtils.toJson(data), CronoWSClient.JSON)).build();
        // enqueue returns at once, and both callbacks run later on an OkHttp thread, so results
        // arrive only as events.
        CronoWSClient.http(30).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CronoEventBus.publish(new CronoEvent(CronoEvent.EventType.EventTypeReloadToken, CronoWSClient.errorForFailure(call, e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object token = null;
                try (Response r = response) {
                    // A non-2xx status skips the body and leaves token null.
                    HashMap answer = r.isSuccessful() ? JSONUtils.getMapFromJsonString(r.body().string()) : null;
                    token = answer != null ? answer.get("token") : null;
                } catch (IOException e) {
                    // A failure while reading the body is reported the same way as a network
                    // failure.
                    onFailure(call, e);
                    return;
                }
                if (token instanceof String) {
                    // The new token is set on the in-memory session object only; updateSession is
                    // not called, so the stored JSON keeps the old token.
                    if (session != null) session.setToken((String) token);
                    CronoEventBus.publish(new CronoEvent(CronoEvent.EventType.EventTypeReloadToken, token));
                } else {
                    CronoEventBus.publish(new CronoEvent(CronoEvent.EventType.EventTypeReloadToken, CronoWSClient.errorForStatus(response.code())));
                }
            }
        });
    }
}
