package permissions

/**
 * 权限请求结果回调
 */
interface PermissionCallback {
    /**
     * @param permissions 已授予的权限
     * @param all 是否全部授予
     */
    fun onGranted(permissions: List<String>, all: Boolean)

    /**
     * @param permissions 被拒绝的权限
     * @param never 是否被永久拒绝（不再询问）
     */
    fun onDenied(permissions: List<String>, never: Boolean) {}
}
