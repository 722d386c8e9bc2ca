/*
 * Runs the adapter synchronously on the calling thread, with no print dialog or spooler as on a
 * device.
 */
package stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in de la cola de impresion del dispositivo (android.print.PrintManager y su servicio de
 * impresion), que Robolectric no trae (print falla con "Can print only from an activity"). Sombra de
 * Robolectric registrada para todas las pruebas (shadows= en robolectric.properties): print hace con
 * el adaptador lo que hace la cola (onStart, onLayout, onWrite de todas las paginas, onFinish) y deja
 * el documento impreso en print/<nombre del trabajo>.pdf, en la carpeta de ficheros de la app.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        File printed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "print/" + printJobName + ".pdf");
        printed.getParentFile().mkdirs();
        CancellationSignal signal = new CancellationSignal();
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                int mode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
                try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed, mode)) {
                    documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }, null);
        documentAdapter.onFinish();
        // The platform returns the PrintJob here; this stub always returns null.
        return null;
    }
}
