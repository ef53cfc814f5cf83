// Stand-in for androidx.databinding's DataBindingUtil: no registry serves databinding-runtime.
// It sets the layout as the activity's content and makes the binding class of that layout,
// databinding.<LayoutName>Binding, from the layout's root view.
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {

    @JvmStatic
    fun <T> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The library uses its generated mapper; this builds a class name from the layout.
        val className = activity.resources.getResourceEntryName(layoutId).split('_')
            .joinToString("", "databinding.", "Binding") { it.replaceFirstChar(Char::uppercase) }
        @Suppress("UNCHECKED_CAST")
        return Class.forName(className).getConstructor(View::class.java).newInstance(root) as T
    }
}
