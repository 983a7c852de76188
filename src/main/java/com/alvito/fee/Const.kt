/*
 * Holds fixed app settings: the preference file name, the asset root, the default backend, the
 * local server's host and port, and a notification extras key.
 */
package com.alvito.fee

object Const {
    /** 启动默认后端（首次运行时使用，可由用户在 UI 改）。 */
    const val DEFAULT_BACKEND = "https://fee-backend.example"

    /** SharedPreferences 文件名。 */
    const val PREFS = "zcst_native"

    /** assets 里网页资源的根目录。 */
    const val ASSET_ROOT = "www"

    /** 本地服务的主机 + 端口。 */
    const val LOCAL_HOST = "127.0.0.1"
    const val LOCAL_PORT = 18453

    /** 统一首页 URL；端口可由调用方动态传入。 */
    fun homeUrl(port: Int = LOCAL_PORT) = "http://$LOCAL_HOST:$port/"

    /** 通知 extras key：请求以 promoted ongoing 形式展示通知。 */
    const val EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing"
}
