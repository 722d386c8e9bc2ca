/*
 * Lets the Android print framework print a PDF file that already exists at path. onLayout reports
 * one document, with no page count, and does no layout work. onWrite copies the file bytes
 * unchanged into the destination, so print settings never change the content.
 */
package com.caltenor.multiui.views.tablet.common.clases.groups.createactivities.view

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileInputStream
import java.io.FileOutputStream

/* Entrega al sistema de impresion el PDF ya generado en path */
class PdfDocumentAdapter(private val documentName: String, private val path: String) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        // Reports a change only when the attributes differ, so the framework asks for a new write
        // only then.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        try {
            // Copies the whole file whatever pages were requested, and reports ALL_PAGES to match.
            // Both streams are closed even when the copy fails.
            FileInputStream(path).use { input -> FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) } }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // A missing file raises FileNotFoundException, whose message is passed on here.
            callback.onWriteFailed(e.message)
        }
    }
}
