/*
 * Checks permissions directly, or requests them through a view-less fragment: Request collects the
 * permissions, callback adds the fragment and asks the system, and the fragment removes itself on
 * the result and reports all granted or the denied subset.
 */
package permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * 权限检查与请求
 */
object PermissionManager {

    fun check(context: Context, permissions: Array<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun request(activity: FragmentActivity) = Request(activity)

    class Request(private val activity: FragmentActivity) {
        private var permissions = emptyArray<String>()

        fun permissions(permissions: Array<String>) = apply { this.permissions = permissions }

        /**
         * 向系统请求权限，结果交给 callback
         */
        fun callback(callback: PermissionCallback) {
            val fragment = RequestFragment()
            fragment.callback = callback
            // commitNow attaches the fragment before the next line, since requestPermissions
            // throws on a fragment not yet attached.
            activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
            fragment.requestPermissions(permissions, 1)
        }
    }

    /**
     * 不显示界面的 Fragment，只用来接收系统的授权结果
     */
    class RequestFragment : Fragment() {
        var callback: PermissionCallback? = null

        override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
        ) {
            requireFragmentManager().beginTransaction().remove(this).commit()
            // A permission without a matching grant result counts as denied.
            val denied = permissions.filterIndexed { i, _ ->
                grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED
            }
            if (denied.isEmpty()) {
                callback?.onGranted(permissions.toList(), true)
            } else {
                // never is true only when the system would show a rationale for none of the denied
                // permissions.
                callback?.onDenied(denied, denied.none { shouldShowRequestPermissionRationale(it) })
            }
        }
    }
}
