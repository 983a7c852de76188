/*
 * Sets up process-wide state when the app starts: it stores the instance, creates notification
 * channels, then schedules the fee-check worker.
 */
package com.alvito.fee

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.alvito.fee.notify.FeeCheckWorker
import com.alvito.fee.notify.Notifier

/**
 * 全局单例：启动时建立通知渠道并调度 Worker。
 */
class App : Application(), Configuration.Provider {

    /** WorkManager initialises itself on demand from this, with no startup provider needed. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        Notifier.ensureChannels(this)
        FeeCheckWorker.schedule(this)
    }

    companion object {
        /**
         * Assigned only in onCreate, so reading it earlier throws.
         */
        lateinit var instance: App
            private set

        /** 主界面是否在前台。 */
        @Volatile
        var isForeground: Boolean = false
    }
}
