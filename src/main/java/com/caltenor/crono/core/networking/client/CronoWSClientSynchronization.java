/*
 * Sends the start and finish notifications of a sync to the server as JSON POSTs through send
 * without keepBody, so data is the response text. Both bodies share the session fields; finish
 * adds the status and the two issue lists.
 */
package com.caltenor.crono.core.networking.client;

import com.caltenor.crono.core.model.Server;
import com.caltenor.crono.core.utils.CompletionBlock;
import com.caltenor.crono.core.utils.JSONUtils;
import com.caltenor.crono.entities.CronoSession;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;

/*
    Cliente del servidor local: POST /start al empezar (423 = ocupado) y POST /finish al terminar
    con el estado y las incidencias de la sincro. data = texto de la respuesta.
 */
public class CronoWSClientSynchronization extends CronoWSClient {

    public CronoWSClientSynchronization(URL baseUrl, Server server, Long timeoutSeconds) {
        super(baseUrl, server, timeoutSeconds);
    }

    public Call startProcessSynchronizationForSession(CronoSession session, CompletionBlock block) {
        return post("/start", sessionData(session), block);
    }

    public Call finishProcessSynchronizationForSession(int status, List<Integer> issueTypes, List<String> issueMessages, CronoSession session, CompletionBlock block) {
        // LinkedHashMap keeps the user fields first and status and issues after them, in insertion
        // order.
        LinkedHashMap<String, Object> data = sessionData(session);
        data.put("status", status);
        data.put("issueTypes", issueTypes);
        data.put("issueMessages", issueMessages);
        return post("/finish", data, block);
    }

    private LinkedHashMap<String, Object> sessionData(CronoSession session) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        if (session != null && session.getUser() != null) {
            // Without a session or user both keys are left out, so start then posts an empty map.
            data.put("userId", session.getUser().identification);
            data.put("loginUser", session.getUser().loginUser);
        }
        return data;
    }

    private Call post(String path, Object data, CompletionBlock block) {
        RequestBody body = RequestBody.create(JSONUtils.toJson(data), JSON);
        // baseUrl has no trailing slash, so path /start yields baseUrl + /start with a single
        // slash.
        return send(new Request.Builder().url(baseUrl + path).post(body).build(), false, block);
    }
}
