// Stand-in for androidx.core's NotificationCompat (not served here): the members the app calls,
// handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

@Suppress("DEPRECATION")
object NotificationCompat {
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC
    const val CATEGORY_ALARM = Notification.CATEGORY_ALARM

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setVibrate(pattern: LongArray?) = apply { builder.setVibrate(pattern) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        /**
         * Copies the text at call time, so bigText called after setStyle is lost, unlike
         * NotificationCompat, which reads the style when build runs.
         */
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(Notification.BigTextStyle().bigText(style.text)) }
        fun build(): Notification = builder.build()
    }

    class BigTextStyle {
        internal var text: CharSequence? = null
        fun bigText(text: CharSequence?) = apply { this.text = text }
    }
}
