/*
 * Receives system and midnight broadcasts and loads the official data first. For the listed
 * actions it then redraws every widget through WidgetUpdater and re-arms one alarm for the next
 * Shanghai midnight. Boot and package replacement also re-arm the online update schedule through
 * UpdateScheduler. The two smaller providers inherit this class unchanged, so all three widget
 * sizes share this receive path.
 */
package com.telviren.bjrestrict.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import com.telviren.bjrestrict.Restriction
import com.telviren.bjrestrict.net.OfficialDataLoader
import com.telviren.bjrestrict.net.UpdateScheduler
import java.time.ZoneId

/** 基类：刷新全部 widget，并排定午夜刷新闹钟。 */
open class BJRestrictionWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // 每次收到广播先载入官方数据
        OfficialDataLoader.load(context)
        // Broadcasts outside this list still trigger the load above, but they redraw nothing and
        // schedule no alarm.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            ACTION_MIDNIGHT,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                WidgetUpdater.updateAll(context)
                // Rescheduling on every refresh keeps one midnight alarm pending after a reboot
                // clears alarms or the timezone changes.
                scheduleNextMidnight(context)
                // 开机/升级后重排在线更新
                if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
                    intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
                ) {
                    UpdateScheduler.schedule(context)
                }
            }
        }
    }

    companion object {
        const val ACTION_MIDNIGHT = "com.telviren.bjrestrict.MIDNIGHT"

        /** 排定下一个上海时区午夜的闹钟；无精确闹钟权限时退为非精确闹钟。 */
        fun scheduleNextMidnight(context: Context) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            // Request code 0 with the same component and action gives the same PendingIntent each
            // time, so the cancel below and FLAG_UPDATE_CURRENT replace the earlier alarm instead
            // of adding another.
            val pending = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, MidnightAlarmReceiver::class.java).setAction(ACTION_MIDNIGHT),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            am.cancel(pending) // 先清掉已排的闹钟
            val tz = ZoneId.of("Asia/Shanghai")
            // The alarm fires at the start of the day after Restriction.today(), in Shanghai time.
            // If today() gives a Friday, it fires at Saturday 00:00 there, whatever the device
            // zone.
            val triggerMs = Restriction.today().plusDays(1).atStartOfDay(tz).toInstant().toEpochMilli()
            when {
                // canScheduleExactAlarms exists only from API 31, so older devices always take the
                // exact branch. Both calls allow the alarm to fire while the device is idle.
                Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms() ->
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pending)
                else -> am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pending)
            }
        }
    }
}
