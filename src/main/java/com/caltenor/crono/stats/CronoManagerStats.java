/*
 * Holds a single last-sync statistics record and posts it as JSON to the URL in the
 * crono_stats_url setting. trackLastSyncWithSchoolId replaces the record each time, and
 * sendCaltenorBIStats posts whatever record is current. The outcome is only logged, so callers
 * learn nothing of success or failure.
 */
package com.caltenor.crono.stats;

import com.caltenor.crono.core.logger.CronoLogManager;
import com.caltenor.crono.core.networking.client.CronoWSClient;
import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.stats.exceptions.CaltenorBINotDefinedException;

import java.io.IOException;
import java.util.LinkedHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/* Estadisticas de la ultima sincronizacion: se guardan y se envian (POST JSON) a crono_stats_url */
public class CronoManagerStats {

    private static CronoManagerStats instance;
    private LinkedHashMap<String, Object> lastSync;

    public static synchronized CronoManagerStats sharedInstance() {
        if (instance == null) {
            instance = new CronoManagerStats();
        }
        return instance;
    }

    /* type: 3 servidor local, 2 externo */
    public synchronized void trackLastSyncWithSchoolId(String schoolId, String levelId, String timeStage, int type, int status, String timestampInit) {
        LinkedHashMap<String, Object> record = new LinkedHashMap<>();
        record.put("schoolId", schoolId);
        record.put("levelId", levelId);
        record.put("timeStage", timeStage);
        record.put("type", type);
        record.put("status", status);
        record.put("timestampInit", timestampInit);
        // The map is swapped rather than edited, so a request that is already built keeps the body
        // it was serialized with.
        lastSync = record;
    }

    public synchronized void sendCaltenorBIStats() throws CaltenorBINotDefinedException {
        String url = CronoWSClient.setting("crono_stats_url");
        // The setting is checked before the record, so a missing URL throws even when nothing has
        // been tracked yet.
        if (url == null) {
            throw new CaltenorBINotDefinedException("No hay direccion de estadisticas (crono_stats_url)");
        }
        // Returns quietly when nothing has been tracked. lastSync is not cleared after sending, so
        // a second call resends the same record.
        if (lastSync == null) return;
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSONUtils.toJson(lastSync), CronoWSClient.JSON)).build();
        // The lock covers only building and enqueuing the request; the POST itself finishes later
        // on an OkHttp thread.
        CronoWSClient.http(30).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CronoLogManager.sharedInstance().error("[STATS] No se pudieron enviar: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                CronoLogManager.sharedInstance().info("[STATS] Enviadas: HTTP " + response.code());
            }
        });
    }
}
