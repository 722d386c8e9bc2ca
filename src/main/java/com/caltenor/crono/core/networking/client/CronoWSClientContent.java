/*
 * Builds the content API requests and file downloads on top of CronoWSClient. The JSON getters
 * only assemble a path and call send with keepBody set, so their data is an open ResponseBody.
 * Downloads stream the body to a file in a temporary folder named by the caller or a fresh isolate
 * folder, report throttled progress, and on success complete with the file's absolute path.
 */
package com.caltenor.crono.core.networking.client;

import com.caltenor.crono.core.model.Server;
import com.caltenor.crono.core.networking.responses.CronoResponse;
import com.caltenor.crono.core.storage.CronoStoragePaths;
import com.caltenor.crono.core.utils.CompletionBlock;
import com.caltenor.crono.core.utils.DownloadProgressBlock;
import com.caltenor.crono.core.utils.Progress;
import com.caltenor.crono.entities.CronoResource;
import com.caltenor.crono.synchronization.entities.model.CronoIconDownloadable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/*
    Cliente del API de contenido: JSON de contenido y estructura por rol y descargas de recursos e iconos.
    Rutas (sobre la URL base):
      /api/{content|structure}/teacher/{schoolId}/{levelId}/{userId}.json   (rol 18)
      /api/{content|structure}/student/{schoolId}/{levelId}/{userId}.json   (rol 16)
      /api/{content|structure}/grade/{schoolId}/{levelId}/{gradeId}.json    (rol 26)
      /api/{content|structure}/users/{schoolId}/{levelId}.json
      descargas: externalLocation (relativa a la URL base, o absoluta)
 */
public class CronoWSClientContent extends CronoWSClient {

    public CronoWSClientContent(URL baseUrl, Server server, Long timeoutSeconds) {
        super(baseUrl, server, timeoutSeconds);
    }

    private Call getJSON(String path, CompletionBlock block) {
        // Adds the /api/ prefix and .json suffix; a null Integer id is concatenated as the text
        // null.
        return send(new Request.Builder().url(baseUrl + "/api/" + path + ".json").build(), true, block);
    }

    public Call getContentTeacherParamsSchoolId(Integer schoolId, long levelId, Integer userId, CompletionBlock block) {
        return getJSON("content/teacher/" + schoolId + "/" + levelId + "/" + userId, block);
    }

    public Call getStructureTeacherParamsSchoolId(Integer schoolId, long levelId, Integer userId, CompletionBlock block) {
        return getJSON("structure/teacher/" + schoolId + "/" + levelId + "/" + userId, block);
    }

    public Call getContentStudentParamsSchoolId(Integer schoolId, long levelId, Integer userId, CompletionBlock block) {
        return getJSON("content/student/" + schoolId + "/" + levelId + "/" + userId, block);
    }

    public Call getStructureStudentParamsSchoolId(Integer schoolId, long levelId, Integer userId, CompletionBlock block) {
        return getJSON("structure/student/" + schoolId + "/" + levelId + "/" + userId, block);
    }

    public Call getContentGradeParamsSchoolId(Integer schoolId, long levelId, Integer gradeId, CompletionBlock block) {
        return getJSON("content/grade/" + schoolId + "/" + levelId + "/" + gradeId, block);
    }

    public Call getStructureGradeParamsSchoolId(Integer schoolId, long levelId, Integer gradeId, CompletionBlock block) {
        return getJSON("structure/grade/" + schoolId + "/" + levelId + "/" + gradeId, block);
    }

    public Call getContentUsersParamsSchoolId(Integer schoolId, long levelId, CompletionBlock block) {
        return getJSON("content/users/" + schoolId + "/" + levelId, block);
    }

    public Call getStructureUsersParamsSchoolId(Integer schoolId, long levelId, CompletionBlock block) {
        return getJSON("structure/users/" + schoolId + "/" + levelId, block);
    }

    /*************************************** DESCARGAS ***************************************/

    /* Descarga en la carpeta temporal de la sincro; data = ruta del fichero temporal */
    public Call downloadFileResource(CronoResource resource, String syncId, Integer numTotalFiles, CompletionBlock block, DownloadProgressBlock progress) {
        // The file is named after the resource id, so two downloads of one resource into the same
        // sync folder write the same file.
        return download(resource.getExternalLocation(), syncId, "resource_" + resource.getIdentification(), block, progress);
    }

    public Call downloadFileIcon(CronoIconDownloadable icon, String syncId, Integer numTotalFiles, CompletionBlock block, DownloadProgressBlock progress) {
        return download(icon.externalLocation, syncId, "icon_" + icon.desirableName, block, progress);
    }

    /* Descargas aisladas: cada una en su propia carpeta temporal */
    public Call downloadFileIsolateResource(CronoResource resource, CompletionBlock block, DownloadProgressBlock progress) {
        // A random UUID per call gives each isolated download its own folder, so concurrent ones
        // don't share one; numTotalFiles is passed as 0.
        return downloadFileResource(resource, "isolate_" + UUID.randomUUID(), 0, block, progress);
    }

    public Call downloadFileIsolateIcon(CronoIconDownloadable icon, CompletionBlock block, DownloadProgressBlock progress) {
        return downloadFileIcon(icon, "isolate_" + UUID.randomUUID(), 0, block, progress);
    }

    private Call download(String location, String folder, String name, CompletionBlock block, DownloadProgressBlock progress) {
        // Absolute http or https locations are used as given; others are appended to baseUrl with
        // exactly one slash between, e.g. files/a.pdf and /files/a.pdf both become baseUrl +
        // /files/a.pdf.
        String url = location.startsWith("http://") || location.startsWith("https://") ? location
                : baseUrl + (location.startsWith("/") ? "" : "/") + location;
        // El fichero temporal conserva la extension del original
        String file = url.split("[?#]")[0];
        file = file.substring(file.lastIndexOf('/') + 1);
        String extension = file.lastIndexOf('.') > 0 ? file.substring(file.lastIndexOf('.')) : "";
        // A name that already ends with the extension is kept, e.g. icon name logo.png with .png
        // stays icon_logo.png; an empty extension always matches, leaving the name unchanged.
        File target = new File(CronoStoragePaths.createPathOnTemporalPath(folder), name.endsWith(extension) ? name : name + extension);

        Call call = http.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                block.onCompletion(null, errorForFailure(c, e));
            }

            @Override
            public void onResponse(Call c, Response response) {
                // Try-with-resources closes the response on every path, including the early return
                // for a non-2xx status, where no file is opened.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        block.onCompletion(null, errorForStatus(r.code()));
                        return;
                    }
                    ResponseBody body = r.body();
                    // contentLength is -1 when the server sends no length, so total can be
                    // negative during the loop.
                    long total = body.contentLength(), done = 0, lastReport = 0;
                    // FileOutputStream truncates any earlier file at target before writing.
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[16384];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Progreso como mucho cada 200 ms
                            if (System.currentTimeMillis() - lastReport > 200) {
                                lastReport = System.currentTimeMillis();
                                progress.onProgress(new Progress(done, total));
                            }
                        }
                    }
                    // A final report always follows the loop; with an unknown length it uses done
                    // as total, so it reads as complete.
                    progress.onProgress(new Progress(done, total < 0 ? done : total));
                } catch (IOException e) {
                    // A failed read or write deletes the partial file, so it leaves no partial
                    // file behind.
                    target.delete();
                    block.onCompletion(null, errorForFailure(c, e));
                    return;
                }
                // Completes only after both streams are closed, so the file is fully written when
                // the path is handed over.
                block.onCompletion(new CronoResponse(target.getAbsolutePath()), null);
            }
        });
        return call;
    }
}
