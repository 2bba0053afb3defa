/*
 * Static helpers that cast untyped objects to image-decoding, result-callback and back-navigation
 * types, create text and content builders, read a dialog's back dispatcher and set one window
 * layout field. Each method is stateless and wraps at most one cast, constructor call, property
 * read or assignment.
 */
package androidx.activity

import android.content.ClipData
import android.graphics.ImageDecoder
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object ComponentDialogApiModelOutline0 {
    /**
     * The nullable cast returns null for null input and throws ClassCastException for a non-null
     * object of another type; the other cast helpers below behave the same way.
     */
    @JvmStatic
    fun asOnHeaderDecodedListener(o: Any?): ImageDecoder.OnHeaderDecodedListener? =
        o as ImageDecoder.OnHeaderDecodedListener?

    @JvmStatic
    fun asOutcomeReceiver(o: Any?): android.os.OutcomeReceiver<*, *>? = o as android.os.OutcomeReceiver<*, *>?

    @JvmStatic
    fun newPrecomputedTextParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder =
        PrecomputedText.Params.Builder(paint)

    @JvmStatic
    fun newContentInfoBuilder(data: ClipData, source: Int): ContentInfo.Builder =
        ContentInfo.Builder(data, source)

    @JvmStatic
    fun copyContentInfoBuilder(info: ContentInfo): ContentInfo.Builder =
        ContentInfo.Builder(info)

    @JvmStatic
    fun newUninitializedPropertyMapException():
        android.view.inspector.InspectionCompanion.UninitializedPropertyMapException =
        android.view.inspector.InspectionCompanion.UninitializedPropertyMapException()

    @JvmStatic
    fun asOnBackInvokedCallback(o: Any?): OnBackInvokedCallback? =
        o as OnBackInvokedCallback?

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher =
        dialog.onBackInvokedDispatcher

    @JvmStatic
    fun noOp() {}

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(
        params: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int
    ) {
        // Only this params object changes; a window sees the new mode once these params are
        // applied to it.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
}
