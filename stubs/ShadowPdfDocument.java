/*
 * Pages are drawn into bitmaps, so the written PDF holds only images, while the platform writer
 * keeps the drawn content as PDF graphics.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in del escritor PDF de la plataforma (android.graphics.pdf.PdfDocument), que Robolectric
 * 4.18.1 no trae (sin nativos, startPage falla). Sombra de Robolectric registrada para todas las
 * pruebas (shadows= en robolectric.properties): cada pagina se dibuja en un Canvas sobre un Bitmap
 * del tamano de la pagina y writeTo escribe un PDF 1.4 real con una imagen RGB (FlateDecode) por pagina.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    // Sin documento nativo ni CloseGuard
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The platform throws IllegalStateException when a page is already started or the document
        // is closed; this stub starts the page anyway and drops any unfinished one.
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The page argument is ignored, whereas the platform rejects a page that is not the
        // current one.
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        ascii(pdf, "%PDF-1.4\n");
        obj(pdf, offsets, "<</Type/Catalog/Pages 2 0 R>>", null);
        obj(pdf, offsets, "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>", null);
        for (int i = 0; i < pages.size(); i++) {
            Bitmap b = pages.get(i);
            int w = b.getWidth(), h = b.getHeight(), n = 3 + 3 * i;
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                for (int c : px) {
                    d.write(c >> 16);
                    d.write(c >> 8);
                    d.write(c);
                }
            }
            obj(pdf, offsets, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + w + " " + h + "]/Resources<</XObject<</Im "
                    + (n + 1) + " 0 R>>>>/Contents " + (n + 2) + " 0 R>>", null);
            obj(pdf, offsets, "<</Type/XObject/Subtype/Image/Width " + w + "/Height " + h
                    + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/FlateDecode", z.toByteArray());
            obj(pdf, offsets, "<<", ("q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q").getBytes(StandardCharsets.US_ASCII));
        }
        int xref = pdf.size();
        ascii(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) ascii(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        ascii(pdf, "trailer\n<</Size " + (offsets.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() {
        for (Bitmap b : pages) b.recycle();
        pages.clear();
    }

    // Objeto n (n = posicion + 1); con stream, dict es un diccionario abierto al que se anade /Length
    private static void obj(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        ascii(pdf, offsets.size() + " 0 obj\n" + dict);
        if (stream != null) {
            ascii(pdf, "/Length " + stream.length + ">>\nstream\n");
            pdf.write(stream);
            ascii(pdf, "\nendstream");
        }
        ascii(pdf, "\nendobj\n");
    }

    private static void ascii(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
