/*
 * Renders every instance of the app's three widget providers into RemoteViews and pushes them
 * through AppWidgetManager. updateAll collects the widget ids and picks a layout from each id's
 * provider class. buildViews then fills that layout with a weekday watermark, a status light from
 * Restriction.statusOn, and the label and big line from Restriction.bigLineText. It finishes with
 * a click that opens MainActivity. Day or night drawables follow the current uiMode. Text sizes
 * are fixed sp values, shrunk when Restriction.bigLineIsText reports text.
 */
package com.telviren.bjrestrict.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.telviren.bjrestrict.MainActivity
import com.telviren.bjrestrict.R
import com.telviren.bjrestrict.Restriction
import java.time.LocalDate

/**
 * 渲染层：选布局 → 填数据 → 套配色 → 挂点击回 app。
 */
object WidgetUpdater {

    private const val LABEL_TODAY = "今日限行"
    private const val LABEL_TOMORROW = "明日限行"

    // 常量硬调字号
    const val ACTIVITY_SCALE = 0.8333f
    const val NUMBERS_4X2 = 32f // 4×2：号码/星期行
    /**
     * Equals 32 × 0.8333 = 26.6656, written out as a literal.
     */
    const val NUMBERS_4X2_ACTIVITY = 26.6656f // NUMBERS_4X2 × ACTIVITY_SCALE
    private const val NUMBERS_2X2 = 32f // 2×2 今日简洁版号码
    private const val NUMBERS_2X1 = 24f // 2×1 精简版号码
    private const val TEXT_FACTOR_4X2 = 0.98f // 4×2：大线为文字时的字号系数
    /**
     * For 2×2, 32 × 0.9 = 28.8 sp is passed explicitly in buildViews. The 4×2 default is 32 × 0.98
     * = 31.36 sp.
     */
    private const val TEXT_FACTOR_2X2 = 0.9f  // 2×2：大线为文字时的字号系数

    /**
     * Seven drawables in Monday-to-Sunday order; the index arithmetic in the watermark functions
     * relies on this exact order and count.
     */
    private val WM22 = intArrayOf(
        R.drawable.wm22_yue, R.drawable.wm22_huo, R.drawable.wm22_shui,
        R.drawable.wm22_mu, R.drawable.wm22_jin, R.drawable.wm22_tu, R.drawable.wm22_ri,
    )
    private val WM4X2 = intArrayOf(
        R.drawable.wm4x2_yue, R.drawable.wm4x2_huo, R.drawable.wm4x2_shui,
        R.drawable.wm4x2_mu, R.drawable.wm4x2_jin, R.drawable.wm4x2_tu, R.drawable.wm4x2_ri,
    )

    /** 对应星期的 2×2 水印（DayOfWeek 1..7 = 周一..周日） */
    fun watermark22Of(date: LocalDate): Int = WM22[date.dayOfWeek.value - 1]

    /**
     * Same indexing as watermark22Of: dayOfWeek.value 1..7 minus one gives 0..6, so Sunday picks
     * the last entry.
     */
    fun watermark4x2Of(today: LocalDate): Int = WM4X2[today.dayOfWeek.value - 1]

    /** 限行灯的日间/夜间背景资源 */
    private data class Light(val light: Int, val dark: Int)

    /**
     * Pairs chosen by lightOf: red for a restricted day, green for weekend or holiday, amber when
     * the schedule is unknown.
     */
    private val LIGHT_RESTRICTED = Light(R.drawable.light_red, R.drawable.light_red_dark)
    private val LIGHT_FREE = Light(R.drawable.light_green, R.drawable.light_green_dark)
    private val LIGHT_PENDING = Light(R.drawable.light_amber, R.drawable.light_amber_dark)

    /** 刷新本 App 全部 widget 实例（跨多个 provider 类）。 */
    fun updateAll(context: Context) {
        val mgr = AppWidgetManager.getInstance(context)
        val providers = listOf(
            BJRestrictionWidgetProvider::class.java,
            WidgetProvider2x2::class.java,
            WidgetProvider2x1::class.java,
        )
        for (cls in providers) {
            // Each query matches one exact component, so every provider class contributes only its
            // own instances.
            for (id in mgr.getAppWidgetIds(ComponentName(context, cls))) {
                // 按 provider 类选布局——同一套渲染代码，三种形态
                val className = mgr.getAppWidgetInfo(id)?.provider?.className
                val layoutRes = when (className) {
                    WidgetProvider2x1::class.java.name -> R.layout.widget_compact
                    WidgetProvider2x2::class.java.name -> R.layout.widget_2x2
                    else -> R.layout.widget_bj_restriction
                }
                // Each call sends a complete, freshly built RemoteViews, so nothing carries over
                // from the previous render.
                mgr.updateAppWidget(id, buildViews(context, id, layoutRes))
            }
        }
    }

    /**
     * Masks uiMode to its night bits, so the result follows this context's current configuration.
     */
    private fun isNight(context: Context): Boolean =
        (context.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    private fun buildViews(context: Context, appWidgetId: Int, layoutRes: Int): RemoteViews {
        val views = RemoteViews(context.packageName, layoutRes)
        val today = Restriction.today()
        val night = isNight(context)
        // The layout id is the only signal of widget size inside this method.
        if (layoutRes == R.layout.widget_bj_restriction) {
            // 4×2 双栏：今日 + 明日
            views.setInt(R.id.watermark_full, "setImageResource", watermark4x2Of(today))
            applyLight(views, R.id.light_today, today, night)
            setText(views, R.id.label_today, R.id.numbers_today, today, "今日", LABEL_TODAY, NUMBERS_4X2)
            // plusDays rolls over month and year ends, so the tomorrow column stays correct on the
            // last day of a month.
            val tomorrow = today.plusDays(1)
            applyLight(views, R.id.light_tomorrow, tomorrow, night)
            setText(views, R.id.label_tomorrow, R.id.numbers_tomorrow, tomorrow, "明日", LABEL_TOMORROW, NUMBERS_4X2)
        } else {
            // 2×2 画水印；2×1 不画水印
            if (layoutRes != R.layout.widget_compact) {
                views.setInt(R.id.watermark, "setImageResource", watermark22Of(today))
            }
            // 限行灯按状态换背景
            applyLight(views, R.id.status_light, today, night)
            // 2×1 用短版
            if (layoutRes == R.layout.widget_compact) {
                // Compact form uses 24 sp for numbers and 16 sp for text, and strips the prefix
                // from text.
                setText(views, R.id.status_label, R.id.numbers, today, "今日", LABEL_TODAY, NUMBERS_2X1, 16f, shortWord = true)
            } else {
                // Text mode here is 32 × 0.9 = 28.8 sp instead of the 4×2 factor.
                setText(views, R.id.status_label, R.id.numbers, today, "今日", LABEL_TODAY, NUMBERS_2X2, NUMBERS_2X2 * TEXT_FACTOR_2X2)
            }
        }
        // 点击回主界面
        val launch = PendingIntent.getActivity(
            context,
            appWidgetId,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Using appWidgetId as the request code gives each instance its own PendingIntent record.
        // FLAG_UPDATE_CURRENT on one widget therefore does not rewrite another's.
        views.setOnClickPendingIntent(R.id.widget_root, launch)
        return views
    }

    /** 限行灯日夜版资源。 */
    fun lightResFor(date: LocalDate, night: Boolean): Int {
        val light = lightOf(date)
        // Night selects the dark drawable of the pair, day the light one.
        return if (night) light.dark else light.light
    }

    /** 卡片背景日夜版。 */
    fun cardResFor(night: Boolean): Int =
        if (night) R.drawable.widget_card_dark else R.drawable.widget_card

    /** 主字色 / 次字色。 */
    fun textColorsFor(context: Context): Pair<Int, Int> =
        context.getColor(R.color.widget_text_primary) to context.getColor(R.color.widget_text_secondary)

    /** 大线为文字时字号 ×0.98，否则原样。 */
    fun bigLineSizeFor(date: LocalDate, bigSize: Float): Float =
        if (Restriction.bigLineIsText(date)) bigSize * TEXT_FACTOR_4X2 else bigSize

    /**
     * As an expression this when must be exhaustive, so a new DayStatus case will not compile
     * until it is mapped here. Restricted is matched by type, the other three by value.
     */
    private fun lightOf(date: LocalDate): Light = when (Restriction.statusOn(date)) {
        is Restriction.DayStatus.Restricted -> LIGHT_RESTRICTED
        Restriction.DayStatus.Weekend, Restriction.DayStatus.Holiday -> LIGHT_FREE
        Restriction.DayStatus.ScheduleUnknown -> LIGHT_PENDING
    }

    private fun applyLight(views: RemoteViews, viewId: Int, date: LocalDate, night: Boolean) {
        // RemoteViews calls setBackgroundResource by name on the remote view, replacing any
        // earlier background.
        views.setInt(viewId, "setBackgroundResource", lightResFor(date, night))
    }

    /**
     * 填标签与大线：大线为文字时隐藏标签并用 textSize，否则用 bigSize。
     *
     * shortWord=true 且大线为文字时去掉文字的前缀。
     */
    private fun setText(
        views: RemoteViews,
        labelViewId: Int,
        numbersViewId: Int,
        date: LocalDate,
        prefix: String,
        restrictedLabel: String,
        bigSize: Float,
        textSize: Float = bigSize * TEXT_FACTOR_4X2,
        shortWord: Boolean = false,
    ) {
        // Evaluated once so that label visibility, text and size all agree for the same date.
        val isText = Restriction.bigLineIsText(date)
        // The label text is set even when hidden, so it is correct whenever a later refresh shows
        // it again.
        views.setTextViewText(labelViewId, restrictedLabel)
        views.setViewVisibility(labelViewId, if (isText) View.GONE else View.VISIBLE)
        val full = Restriction.bigLineText(date, prefix)
        views.setTextViewText(
            numbersViewId,
            if (shortWord && isText) full.removePrefix(prefix) else full,
        )
        // With the 4×2 defaults this gives 32 sp for numbers and 31.36 sp for text.
        setSize(views, numbersViewId, if (isText) textSize else bigSize)
    }

    /** 字号单位为 sp。 */
    private fun setSize(views: RemoteViews, viewId: Int, sizeSp: Float) {
        // Sp units scale with the user's font size setting, so the constants are not absolute
        // pixels.
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }

}
