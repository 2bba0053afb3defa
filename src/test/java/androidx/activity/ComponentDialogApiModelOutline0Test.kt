/*
 * Checks each helper of ComponentDialogApiModelOutline0 against the platform object it wraps. It
 * runs under Robolectric, which supplies the newer framework classes, and uses one assertion per
 * helper.
 */
package androidx.activity

import android.content.ClipData
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComponentDialogApiModelOutline0Test {

    @Test
    fun helpersDoWhatTheyName() {
        val callback = OnBackInvokedCallback {}
        // The callback comes back as the very same object.
        assertSame(callback, ComponentDialogApiModelOutline0.asOnBackInvokedCallback(callback))
        // A null input comes back as null.
        assertNull(ComponentDialogApiModelOutline0.asOutcomeReceiver(null))
        // A String yields ClassCastException, which shows the helper casts rather than checking
        // the type.
        assertEquals(ClassCastException::class.java,
            runCatching { ComponentDialogApiModelOutline0.asOnHeaderDecodedListener("not a listener") }.exceptionOrNull()?.javaClass)

        val clip = ClipData.newPlainText("label", "text")
        // The builder keeps the clip it was given, and the copy keeps the source.
        val info = ComponentDialogApiModelOutline0.newContentInfoBuilder(clip, ContentInfo.SOURCE_CLIPBOARD).build()
        assertSame(clip, info.clip)
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, ComponentDialogApiModelOutline0.copyContentInfoBuilder(info).build().source)
        val paint = TextPaint()
        assertSame(paint, ComponentDialogApiModelOutline0.newPrecomputedTextParamsBuilder(paint).build().textPaint)
        assertNotNull(ComponentDialogApiModelOutline0.newUninitializedPropertyMapException())

        val dialog = ComponentDialog(RuntimeEnvironment.getApplication())
        // Uses a real ComponentDialog, so the helper must return the exact dispatcher the dialog
        // exposes.
        assertSame(dialog.onBackInvokedDispatcher, ComponentDialogApiModelOutline0.getOnBackInvokedDispatcher(dialog))

        val params = WindowManager.LayoutParams()
        // Writes the field in place on the given params, which are then read back.
        ComponentDialogApiModelOutline0.setLayoutInDisplayCutoutMode(params,
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode)
    }
}
