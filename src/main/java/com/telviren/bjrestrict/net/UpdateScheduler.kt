/*
 * Keeps one repeating alarm that sends the check broadcast to UpdateReceiver, timed from the last
 * recorded check, and offers a staleness test and an immediate manual trigger. The timing rule is
 * next = last check plus 30 days, or one minute from now if that has passed or no check exists.
 * schedule and pending share one PendingIntent identity, so each call replaces the earlier alarm.
 */
package com.telviren.bjrestrict.net

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.telviren.bjrestrict.data.OfficialData

/**
 * 30 天周期的后台更新调度器，并兼具"上次检查超过 N 天"的兜底判断。
 *
 * - [schedule]：在 [OfficialData.lastCheckAt] 基础上设置下一次 30 天周期触发。
 * - [isStale]：判断是否已超过指定天数未检查。
 */
object UpdateScheduler {
    const val ACTION_CHECK = "com.telviren.bjrestrict.CHECK_UPDATE"

    /** Broadcast sent by [UpdateReceiver] after a check finishes. */
    const val ACTION_CHECK_DONE = "com.telviren.bjrestrict.CHECK_UPDATE_DONE"
    /**
     * 30 days = 2,592,000,000 ms, built as a Long so it can't overflow.
     */
    private const val INTERVAL_MS = 30L * 24 * 3600 * 1000

    /**
     * 若从未检查过、或据上次检查已超过 [maxAgeDays] 天，返回 true。
     */
    fun isStale(context: Context, maxAgeDays: Int): Boolean = isStaleAt(
        OfficialData.lastCheckAt(context),
        System.currentTimeMillis(),
        maxAgeDays,
    )

    /** 时间注入版（测试友好） */
    internal fun isStaleAt(lastCheckAt: Long, now: Long, maxAgeDays: Int): Boolean {
        // A stored 0 means no check ever happened.
        if (lastCheckAt == 0L) return true
        // toLong comes before the multiply to avoid Int overflow; for 7 days the limit is
        // 604,800,000 ms, and reaching it exactly counts as stale.
        return now - lastCheckAt >= maxAgeDays.toLong() * 24 * 3600 * 1000
    }

    fun schedule(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val pi = pending(context)
        am.cancel(pi)

        val lastCheckAt = OfficialData.lastCheckAt(context)
        val now = System.currentTimeMillis()
        // Example: a check 31 days ago makes next fall in the past, so the branch below picks now
        // + 60 s.
        val next = if (lastCheckAt == 0L) now + 60_000
                   else lastCheckAt + INTERVAL_MS

        val triggerTime = if (next <= now) {
            now + 60_000  // 已过期，1 分钟后补跑
        } else {
            next
        }

        // canScheduleExactAlarms exists only from API 31.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            // 无精确闹钟权限：降级为不精确闹钟（仍可接收）
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi)
        }
    }

    /** 手动立即触发一次检查 */
    fun triggerNow(context: Context) {
        // The explicit component delivers straight to the receiver at once, whatever alarm is set.
        context.sendBroadcast(
            Intent(context, UpdateReceiver::class.java).setAction(ACTION_CHECK),
        )
    }

    private fun pending(context: Context): PendingIntent {
        val intent = Intent(context, UpdateReceiver::class.java).setAction(ACTION_CHECK)
        // The fixed request code 1 plus the same intent make cancel and the new alarm refer to the
        // same PendingIntent.
        return PendingIntent.getBroadcast(
            context, 1, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
