/*
 * Hosts the app's single screen: it starts a LocalServer, records the port it bound, and points a
 * WebView at the home URL built from that port. Page script reaches native code through the
 * ZcstNative bridge, and native code calls back optional window hooks for ready, permission-change
 * and back events. Lifecycle callbacks track whether the app is in the foreground, gate a single
 * automatic update check per foreground period, reload the page when SettingsActivity asks for it,
 * and stop the server and destroy the WebView on exit.
 */
package com.alvito.fee

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Color
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.alvito.fee.core.LocalServer
import com.alvito.fee.notify.AlertStore
import com.alvito.fee.notify.CourseScheduler
import com.alvito.fee.notify.Notifier
import com.alvito.fee.update.CheckResult
import com.alvito.fee.update.UpdateManager
import com.alvito.fee.update.UpdateUi

/**
 * 单 Activity 容器：本地服务器绑定回环端口，WebView 加载本地首页。
 * 系统返回键优先交给页内处理，其次回退页内历史，否则最小化。
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Log tag for native messages; page console output is logged under TAG plus "-Web".
         */
        const val TAG = "Zcst"
    }

    private lateinit var web: WebView
    private lateinit var spinner: ProgressBar
    private lateinit var fallback: View
    private lateinit var fallbackBody: TextView
    private lateinit var store: AlertStore
    private lateinit var backend: Backend
    private lateinit var scheduler: CourseScheduler
    private var server: LocalServer? = null
    /**
     * Zero means no server is bound yet. boot() uses it to decide whether to start one, and
     * isLocal() treats every loopback port as local while it is zero.
     */
    var localPort = 0
        private set
    private var checkedInForeground = false   // 自动更新：本次前台期间是否已检查过
    /**
     * Holds whatever postWelcomeIsland returned, so a failed post stays false and can be retried
     * after notification permission is granted.
     */
    var welcomeIslandPosted = false
        internal set

    // ---------- 通知权限请求 ----------
    private val notifyPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // 刚授权：重置费用告警去重标记。
                store.clearFeeNotified()
                // 尚未发过欢迎灵动岛则补发一次。
                if (!welcomeIslandPosted) welcomeIslandPosted = Notifier.postWelcomeIsland(this)
            }
            // Runs whether the user granted or denied, so the page refreshes its permission state
            // either way.
            notifyWebPermissionChanged()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        spinner = findViewById(R.id.boot_spinner)
        fallback = findViewById(R.id.fallback)
        fallbackBody = findViewById(R.id.fallback_body)
        // Retry calls boot() again. If an earlier start failed, localPort is still 0, so a new
        // LocalServer is created.
        findViewById<Button>(R.id.fallback_retry).setOnClickListener { boot() }

        store = AlertStore(this)
        backend = Backend(this)
        scheduler = CourseScheduler(this, store)
        Notifier.ensureChannels(this)
        // A null bundle means a fresh launch, not a recreation such as a rotation, so the welcome
        // island is not posted again.
        if (savedInstanceState == null) welcomeIslandPosted = Notifier.postWelcomeIsland(this)

        setUpWebView()
        setupInsets()
        registerBackHandler()
        // 设置页要求重载时，延迟 120ms 后重新加载首页
        if (SettingsActivity.consumeReloadFlag()) {
            // The lambda calls homeUrl() when it runs. By then boot() below has set localPort, so
            // the reload uses the bound port.
            web.postDelayed({ web.loadUrl(homeUrl()) }, 120)
        }
        boot()
    }

    /**
     * 自动更新检查门闸：{@link UpdateUi#flowActive} 期间一律抑制；由 UpdateManager 决定是否放行；
     * 每次前台只查一次（checkedInForeground 防重复检查）。
     */
    private fun maybeAutoCheckUpdate() {
        if (UpdateUi.flowActive) return
        if (!UpdateManager.shouldAutoCheck(this, checkedInForeground)) return
        // Set before the asynchronous check starts, so a second onResume in the same foreground
        // period cannot start another check.
        checkedInForeground = true
        UpdateManager.check(this, backend.baseUrl) { r ->
            if (r !is CheckResult.Newer) return@check   // 出错静默，不打扰
            if (!UpdateManager.shouldPrompt(this, r.info)) return@check
            // The result can arrive after the Activity has finished; showing a dialog on a dead
            // host is skipped.
            if (isFinishing || isDestroyed) return@check
            UpdateUi.prompt(this, r.info)
        }
    }

    /** 起本地服务器并加载首页；已起则复用。 */
    private fun boot() {
        // 仅在服务器未启动时初始化；端口绑定后复用，不重起。
        if (localPort == 0) {
            // Backend is passed as a lambda, so the server reads the field when it needs it.
            val s = LocalServer(assets, { backend }, Const.LOCAL_PORT)
            server = s
            s.logger = { msg -> Log.i(TAG, msg) }
            // If start() fails, localPort stays 0 and the fallback view replaces the WebView until
            // the user taps retry.
            if (!s.start()) {
                showFallback(getString(R.string.boot_failed_body, Const.LOCAL_PORT))
                return
            }
            localPort = s.boundPort
        }
        fallback.visibility = View.GONE
        web.visibility = View.VISIBLE
        spinner.visibility = View.VISIBLE
        // The spinner stays visible until progress reaches 100 or onPageFinished hides it.
        web.loadUrl(homeUrl())
    }

    private fun homeUrl(): String = Const.homeUrl(localPort)

    private fun showFallback(msg: String) {
        web.visibility = View.GONE
        spinner.visibility = View.GONE
        fallback.visibility = View.VISIBLE
        fallbackBody.text = msg
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setUpWebView() {
        web.settings.apply {
            javaScriptEnabled = true          // 前端依赖 JS + localStorage
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = true
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccess = false           // 不允许访问本机文件（安全基线）
            allowContentAccess = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(false)
        }
        // 显式开启安全浏览。
        web.settings.safeBrowsingEnabled = true
        web.setBackgroundColor(getColor(R.color.window_bg))

        // The bridge object is exposed to page script as window.ZcstNative.
        web.addJavascriptInterface(NativeBridge(this, store, backend), "ZcstNative")

        web.webViewClient = object : WebViewClient() {
            // 本地服务器地址留在页内，其余外链进系统浏览器
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Returning false lets the WebView load the URL itself. Returning true below
                // cancels the load in the WebView after handing the link to another app.
                if (isLocal(uri)) return false   // 交给 WebView 自行加载
                openExternally(uri)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                spinner.visibility = View.GONE
                // 通知前端：原生侧已就绪
                view.evaluateJavascript("window.__zcstNativeReady && window.__zcstNativeReady();", null)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource failures, such as one missing image, are ignored. Only a main-frame
                // failure replaces the page with the fallback view.
                if (!request.isForMainFrame) return
                showFallback("页面加载失败：" + error.description)
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                spinner.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                Log.i(TAG + "-Web", msg.message() + " @" + msg.sourceId() + ":" + msg.lineNumber())
                // Returning true marks the message as handled after it has been logged.
                return true
            }
        }

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
    }

    private fun isLocal(uri: Uri): Boolean {
        val host = uri.host ?: return false
        if (host != Const.LOCAL_HOST && host != "localhost" && host != "::1") return false
        return localPort == 0 || uri.port == -1 || uri.port == localPort
    }

    private fun openExternally(uri: Uri) {
        try {
            // NEW_TASK starts the viewer in its own task. If no app can handle the URI, the
            // exception is caught and only logged.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w(TAG, "打不开外部链接: $uri")
        }
    }

    /** WebView 占满全屏：清除内边距与底部外边距。 */
    private fun setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(web) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, 0, 0, 0)
            (v.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
            // Assigning layoutParams back to the view makes it apply the zeroed margin.
            v.layoutParams = v.layoutParams
            if (bars.bottom > 0 || bars.top > 0) v.requestApplyInsets()
            // The insets are returned unconsumed, so they are still passed on to child views.
            insets
        }
    }

    /**
     * 用前端下发的页面底色设置状态栏颜色；亮/暗图标由底色亮度判定。
     */
    fun applySystemBarColor(hex: String) {
        try {
            // parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws on anything else,
            // which the catch below swallows.
            val color = Color.parseColor(hex)
            window.statusBarColor = color
            // Example: #336699 gives (0.299·51 + 0.587·102 + 0.114·153)/255 ≈ 0.363, which is not
            // above 0.6, so the status bar gets light icons. #FFFFFF gives 1.0, so it gets dark
            // icons.
            val lum = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = lum > 0.6
        } catch (_: Exception) { /* 非法颜色值忽略 */ }
    }

    /** 请求通知权限；API 33+ 才弹系统授权框。 */
    fun requestNotificationPermission() {
        // Below API 33 the method returns without launching anything, so the permission callback
        // and its page notification do not run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        // The launch is posted to the UI thread so the method can also be called from other
        // threads.
        runOnUiThread { notifyPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
    }

    /** 打开系统通知设置。 */
    fun openSystemNotificationSettings() {
        // ACTION_APP_NOTIFICATION_SETTINGS 由 EXTRA_APP_PACKAGE 指定包名。
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "打不开系统通知设置")
        }
    }

    /** 通知权限变化后通知前端刷新。 */
    private fun notifyWebPermissionChanged() {
        web.evaluateJavascript(
            "window.__zcstNativePermChanged && window.__zcstNativePermChanged();", null)
    }

    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // 优先调页内 ZcstBack()；页内已处理则不退出 App。
                    web.evaluateJavascript(
                        "(function(){try{return !!(window.ZcstBack && window.ZcstBack());}catch(e){return false;}})()",
                    ) { r ->
                        if (r == "true") return@evaluateJavascript
                        // moveTaskToBack keeps the Activity and its server alive instead of
                        // finishing it.
                        if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
                    }
                }
            },
        )
    }

    override fun onStart() {
        super.onStart()
        App.isForeground = true
    }

    override fun onStop() {
        super.onStop()
        App.isForeground = false
        // Clearing the flag lets the next foreground period run one more automatic check.
        checkedInForeground = false   // 切回前台可再查一次更新
    }

    override fun onResume() {
        super.onResume()
        // 设置页要求重载时，重新加载首页
        if (SettingsActivity.consumeReloadFlag() && localPort != 0) {
            web.loadUrl(homeUrl())
        }
        // 有待续接的更新流程时不再自动检查
        if (UpdateUi.resumePending(this)) return
        maybeAutoCheckUpdate()
    }

    override fun onDestroy() {
        // The server is stopped first, and any error is swallowed so the rest of the cleanup still
        // runs.
        try { server?.stop() } catch (_: Exception) { }
        // 宿主 Activity 销毁，交由 UpdateUi 清理更新弹层状态。
        UpdateUi.onHostGone()
        try {
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        } catch (_: Exception) { }
        super.onDestroy()
    }
}
