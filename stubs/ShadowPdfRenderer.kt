// Stand-in for the host's PDF renderer, which cannot run under Robolectric on SDK 35: pages are
// counted from the file's page objects, sized by its first MediaBox, and render blank.
package com.aldatra.archmaths

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    var pages = 0
    var size = listOf(612, 792)

    /**
     * Input that is not a PDF just yields zero pages here, whereas the platform constructor throws
     * IOException.
     */
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        pages = Regex("""/Type\s*/Page\b""").findAll(text).count()
        Regex("""/MediaBox\s*\[\s*0\s+0\s+(\d+)\s+(\d+)""").find(text)?.let { box -> size = box.destructured.toList().map { it.toInt() } }
    }

    @Implementation
    fun getPageCount() = pages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.java, index))

    @Implementation
    fun close() = input.close()

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var document: ShadowPdfRenderer

        // There is no check that another page is still open, unlike the platform, which throws
        // IllegalStateException in that case.
        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract(renderer)
            require(index in 0 until document.pages) { "Invalid page index" }
        }

        @Implementation
        fun getWidth() = document.size[0]

        @Implementation
        fun getHeight() = document.size[1]

        @Implementation
        fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) = Unit

        @Implementation
        fun close() = Unit
    }
}
