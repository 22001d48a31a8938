/*
 * Runs a background update when the check broadcast arrives: fetch official data, reload state,
 * refresh widgets, then schedule the next check and announce completion. The work runs on one
 * shared executor thread while goAsync keeps the broadcast alive. Every path, failed or not,
 * reschedules, sends the done broadcast and finishes the pending result exactly once.
 */
package com.telviren.bjrestrict.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telviren.bjrestrict.widget.WidgetUpdater
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 后台更新接收器。
 * 流程：fetch → load（计算状态）→ updateAll（刷新 Widget）。
 * goAsync() 使广播在后台线程完成后再结束。
 */
class UpdateReceiver : BroadcastReceiver() {

    private companion object {
        /**
         * A single thread for the process lifetime, so overlapping checks queue and never run at
         * the same time.
         */
        val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions return before goAsync, so nothing is left pending.
        if (intent.action != UpdateScheduler.ACTION_CHECK) return

        // lambda 内只使用 applicationContext
        val appContext = context.applicationContext
        val pendingResult = goAsync()
        EXECUTOR.execute {
            // A throw in any step skips the steps after it; catching Throwable includes Errors.
            try {
                // fetch + load + updateAll 均用 appContext 在后台线程执行
                OfficialFetcher.run(appContext)  // 同步：完成后写入结构化数据
                OfficialDataLoader.load(appContext)  // 刷新内存状态
                WidgetUpdater.updateAll(appContext)  // 更新桌面 Widget
            } catch (_: Throwable) {
                // 即使异常中断，仍重排下一次定时任务并通知 UI
                UpdateScheduler.schedule(appContext)
                // The package restriction keeps the done broadcast inside this app.
                appContext.sendBroadcast(
                    Intent(UpdateScheduler.ACTION_CHECK_DONE).setPackage(appContext.packageName),
                )
                pendingResult.finish()
                // Returning here stops a second schedule, broadcast and finish call.
                return@execute
            }
            // 无论是否更新：重排下一次定时任务 + 通知 UI 刷新
            UpdateScheduler.schedule(appContext)
            appContext.sendBroadcast(
                Intent(UpdateScheduler.ACTION_CHECK_DONE).setPackage(appContext.packageName),
            )
            pendingResult.finish()
        }
    }
}
