/*
 * Copies the asset named by the "pdf_file_name" extra and shows every page at once as white-backed
 * bitmaps in a vertical scroll, each bitmap at its page's own size. An asset that cannot be copied
 * gives a toast and closes the activity.
 */
package com.aldatra.archmaths

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import java.io.File

class PdfViewerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fileName = intent.getStringExtra("pdf_file_name").orEmpty()
        title = fileName
        // PdfRenderer needs a seekable file, so the asset is copied into the cache first.
        val file = File(cacheDir, "preview.pdf")
        try {
            assets.open(fileName).use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            Toast.makeText(this, "找不到文件：$fileName", Toast.LENGTH_SHORT).show()
            // Returning here skips the renderer, so no content view is set.
            return finish()
        }
        val pages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // use closes each page before the next one opens, because PdfRenderer allows one open page
        // at a time.
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            for (index in 0 until renderer.pageCount) renderer.openPage(index).use { page ->
                val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                // A new ARGB bitmap is transparent, so it is painted white before rendering.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                pages.addView(ImageView(this).apply {
                    adjustViewBounds = true
                    setImageBitmap(bitmap)
                })
            }
        }
        setContentView(ScrollView(this).apply { addView(pages) })
    }
}
