// Stand-in for androidx.activity's ComponentDialog (not served here): a plain android.app.Dialog.
package androidx.activity

import android.app.Dialog
import android.content.Context

open class ComponentDialog(context: Context) : Dialog(context)
