/*
 * Groups the read and write external-storage permissions into one array.
 */
package permissions

import android.Manifest

/**
 * 权限名称
 */
object PermissionNames {
    object StoragePermissions {
        val ALL = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}
