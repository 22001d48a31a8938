/*
 * Drives the app's single screen, which shows today's and tomorrow's restriction card, the current
 * rotation period, data-source notes, a status line and buttons for data checks, app updates,
 * widget pinning, battery settings and contact actions. Each render method reads from
 * OfficialDataLoader/OfficialData and Restriction and writes straight into views by id. A data
 * check is queued through UpdateScheduler, and a CHECK_UPDATE_DONE broadcast makes doneReceiver
 * reload the data and re-render. That receiver is only registered between onStart and onStop. App
 * updates run Installer.check on a worker thread and return to the UI thread for results,
 * downloads and dialogs.
 */
package com.telviren.bjrestrict

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.telviren.bjrestrict.data.OfficialData
import com.telviren.bjrestrict.net.AppUpdater
import com.telviren.bjrestrict.net.Installer
import com.telviren.bjrestrict.net.OfficialDataLoader
import com.telviren.bjrestrict.net.UpdateScheduler
import com.telviren.bjrestrict.widget.BJRestrictionWidgetProvider
import com.telviren.bjrestrict.widget.WidgetProvider2x1
import com.telviren.bjrestrict.widget.WidgetProvider2x2
import com.telviren.bjrestrict.widget.WidgetUpdater

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

class MainActivity : Activity() {

    private lateinit var statusLine: TextView
    private lateinit var checkButton: Button
    private lateinit var sourceNote: TextView
    private lateinit var checkAppButton: Button
    private var appChecked: Boolean? = null       // null 未检查 / true 已是最新

    /**
     * Runs when a queued data check finishes: it reloads the official data first so that every
     * render call after it reads fresh values, then re-enables the check button that
     * startDataCheck disabled.
     */
    private val doneReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            OfficialDataLoader.load(this@MainActivity)
            renderCard()
            renderPeriodLine()
            renderStatusLine()
            renderSourceNote()
            checkButton.isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Data must be loaded before renderCard and renderPeriodLine, which read it through
        // Restriction.
        OfficialDataLoader.load(this)
        UpdateScheduler.schedule(this)      // 登记定时检查
        renderCard()
        renderPeriodLine()

        statusLine = findViewById(R.id.status_line)
        checkButton = findViewById(R.id.btn_check)
        sourceNote = findViewById(R.id.source_note)
        checkAppButton = findViewById(R.id.btn_check_app)
        // This must come after the lateinit view fields are assigned, because renderStatusLine and
        // renderSourceNote write to statusLine and sourceNote and would throw on an uninitialised
        // property.
        renderStatusLine()
        renderSourceNote()

        checkButton.setOnClickListener { startDataCheck() }
        checkAppButton.setOnClickListener { checkAppUpdate() }

        // 公告原文：用浏览器打开
        findViewById<Button>(R.id.btn_notice).setOnClickListener {
            openUrl("https://www.beijing.gov.cn/zhengce/zhengcefagui/202603/t20260323_4564097.html")
        }
        findViewById<Button>(R.id.btn_site).setOnClickListener {
            openUrl("https://jtgl.beijing.gov.cn/")
        }
        // 创建卡片（2×1 / 2×2 / 4×2），均走系统钉住添加
        findViewById<Button>(R.id.btn_pin_2x1).setOnClickListener { pinWidget(WidgetProvider2x1::class.java) }
        findViewById<Button>(R.id.btn_pin_2x2).setOnClickListener { pinWidget(WidgetProvider2x2::class.java) }
        findViewById<Button>(R.id.btn_pin_4x2).setOnClickListener { pinWidget(BJRestrictionWidgetProvider::class.java) }

        // 后台保活：忽略电池优化
        findViewById<Button>(R.id.btn_battery).setOnClickListener { requestIgnoreBattery() }

        // 微信联系：复制 / 打开微信 / 查看大图（点二维码同样放大）
        findViewById<Button>(R.id.btn_wx_copy).setOnClickListener { WxContact.copy(this) }
        findViewById<Button>(R.id.btn_wx_open).setOnClickListener { WxContact.openWeChat(this) }
        findViewById<Button>(R.id.btn_wx_qr).setOnClickListener { WxContact.showQr(this) }
        findViewById<View>(R.id.img_wx_qr).setOnClickListener { WxContact.showQr(this) }
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered on every start and removed in onStop, so done broadcasts only
        // reach a visible activity; before Android 13 registerCompat falls back to the
        // two-argument registerReceiver, which takes no export flag.
        registerCompat(doneReceiver, IntentFilter("com.telviren.bjrestrict.CHECK_UPDATE_DONE"), exported = false)
        OfficialDataLoader.load(this)
        renderCard()                        // 跨零点或后台刷新后，卡片与执行期随之更新
        renderPeriodLine()
        // Widgets are refreshed from the data that was just reloaded, so home-screen cards match
        // the screen on every return to the app.
        WidgetUpdater.updateAll(this)       // 数据刷新后同步所有桌面微件
        refreshBatteryRow()
        refreshCloneLine()
        maybeShowBatteryHint()              // 仅当前状态为未允许时弹，且只弹一次
        renderSourceNote()
        renderStatusLine()
        autoCheckIfStale()                 // 长时间未刷新则后台拉一次最新数据
    }

    private fun registerCompat(receiver: BroadcastReceiver, filter: IntentFilter, exported: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /** 超过 AUTO_CHECK_DAYS 天未刷新才检查，避免每次打开都联网。 */
    private fun autoCheckIfStale() {
        // The button is re-enabled because a done broadcast sent while the activity was stopped is
        // missed, and the button would otherwise stay disabled from an earlier startDataCheck.
        checkButton.isEnabled = true
        renderStatusLine()
        // With AUTO_CHECK_DAYS = 3, a last refresh four days ago counts as stale and starts a
        // check, while one a day ago returns here with no network call.
        if (!UpdateScheduler.isStale(this, AUTO_CHECK_DAYS)) return
        startDataCheck()
    }

    override fun onStop() {
        super.onStop()
        // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws when the
        // receiver is not registered.
        runCatching { unregisterReceiver(doneReceiver) }
    }

    /**
     * 渲染今明两半卡片：背景与字体颜色随浅/深色切换。
     */
    private fun renderCard() {
        val night = isNight()
        val today = Restriction.today()
        val tomorrow = today.plusDays(1)
        // The card background and the two status lights both depend on the night flag, so a change
        // to light or dark mode shows up after the card is re-rendered.
        findViewById<FrameLayout>(R.id.brief_card).setBackgroundResource(WidgetUpdater.cardResFor(night))
        // 右下水印随今日日期
        findViewById<ImageView>(R.id.watermark_full).setImageResource(WidgetUpdater.watermark4x2Of(today))
        // 区块标签 + 今/明大字的颜色，跟随界面背景
        val (bigColor, labelColor) = WidgetUpdater.textColorsFor(this)
        findViewById<TextView>(R.id.label_today).setTextColor(labelColor)
        findViewById<TextView>(R.id.label_tomorrow).setTextColor(labelColor)
        findViewById<TextView>(R.id.numbers_today).setTextColor(bigColor)
        findViewById<TextView>(R.id.numbers_tomorrow).setTextColor(bigColor)
        renderHalf(R.id.light_today, R.id.label_today, R.id.numbers_today, today, "今日", "今日限行", night)
        renderHalf(R.id.light_tomorrow, R.id.label_tomorrow, R.id.numbers_tomorrow, tomorrow, "明日", "明日限行", night)
    }

    private fun renderHalf(
        lightId: Int, labelId: Int, numbersId: Int,
        date: LocalDate, prefix: String, label: String, night: Boolean,
    ) {
        findViewById<FrameLayout>(lightId).setBackgroundResource(WidgetUpdater.lightResFor(date, night))   // 状态灯
        // 状态灯统一尺寸（dp 换算为 px）
        val px = (54.9978f * resources.displayMetrics.density).toInt()
        val lp = findViewById<FrameLayout>(lightId).layoutParams
        lp.width = px; lp.height = px
        findViewById<FrameLayout>(lightId).layoutParams = lp
        // 大字为文字时隐藏区块标签
        val isText = Restriction.bigLineIsText(date)
        findViewById<TextView>(labelId).apply {
            text = label
            visibility = if (isText) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(numbersId).apply {
            text = Restriction.bigLineText(date, prefix)
            // The size comes from WidgetUpdater for this date and is applied in sp units.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, WidgetUpdater.bigLineSizeFor(date, WidgetUpdater.NUMBERS_4X2_ACTIVITY))
        }
    }

    /** 动态渲染“当前是哪一批限行期”那句。 */
    private fun renderPeriodLine() {
        val today = Restriction.today()
        val p = Restriction.periodFor(today)
        // The period's end is stored as exclusive, so one day is subtracted to show the last day
        // that is in force; when no period covers today, a pending notice is shown instead.
        val text = if (p != null) {
            "当前执行期：${p.start.format(Restriction.DATE_FORMAT_CN)} 至 ${p.endExclusive.minusDays(1).format(Restriction.DATE_FORMAT_CN)}，" +
                if (p.official) "官方公布" else "按轮换规律推算，以交管局通告为准"
        } else {
            "当前轮换安排待官方公布，请以交管局通告为准"
        }
        findViewById<TextView>(R.id.period_line).text = text
    }

    /** 浅/深色模式判断（uiMode 的 night 位）。 */
    private fun isNight(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    /** 入队一次性联网检查，结果通过广播刷新。 */
    private fun startDataCheck() {
        // The button stays disabled until doneReceiver or autoCheckIfStale re-enables it, which
        // blocks duplicate checks.
        checkButton.isEnabled = false
        statusLine.text = getString(R.string.status_data_checking) + getString(R.string.status_sep) + appStatus()
        UpdateScheduler.triggerNow(this)
    }

    /**
     * appChecked null and false give the same text; only true selects the "latest" variant.
     */
    private fun appStatus(): String =
        if (appChecked == true) getString(R.string.status_app_latest, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        else getString(R.string.status_app, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

    /** 状态行：数据检查时间（失败时附原因）+ App 版本状态。 */
    private fun renderStatusLine() {
        // A check time of 0 means no check has been recorded, and that case is tested first, so an
        // error is only shown next to a real timestamp; for example, a check time with a non-blank
        // error gives the failed text with both filled in.
        val at = OfficialData.lastCheckAt(this)
        val err = OfficialData.lastError(this)
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        val data = when {
            at == 0L -> getString(R.string.status_data_never)
            !err.isNullOrBlank() -> getString(R.string.status_data_failed, fmt.format(Date(at)), err)
            else -> getString(R.string.status_data_ok, fmt.format(Date(at)))
        }
        statusLine.text = data + getString(R.string.status_sep) + appStatus()
    }

    /**
     * App 更新：后台检查；有直链则下载安装，无直链则打开下载页，失败弹提示。
     */
    private fun checkAppUpdate() {
        checkAppButton.isEnabled = false
        checkAppButton.text = getString(R.string.app_checking)
        // Installer.check runs on a plain worker thread to keep network work off the UI thread;
        // all view changes are made inside runOnUiThread.
        Thread {
            val result = Installer.check()
            runOnUiThread {
                // The activity may have finished while the check ran, so results are dropped
                // instead of touching views or opening dialogs.
                if (isFinishing || isDestroyed) return@runOnUiThread
                checkAppButton.isEnabled = true
                checkAppButton.text = getString(R.string.btn_check_app)
                // A successful result splits three ways: not newer means already up to date, newer
                // with no url opens the download page, and newer with a url downloads inside the
                // app.
                result.onSuccess { info ->
                    if (!Installer.isNewer(info)) {
                        appChecked = true; renderStatusLine()
                        Toast.makeText(this, getString(R.string.app_latest, BuildConfig.VERSION_NAME), Toast.LENGTH_SHORT).show()
                    } else if (info.url == null) {
                        // 没有直链：打开下载页
                        Toast.makeText(this, getString(R.string.app_found_title, info.version), Toast.LENGTH_SHORT).show()
                        Installer.openDownloadPage(this)
                    } else {
                        startAppDownload(info)
                    }
                }
                // Only a failed Result reaches the dialog; success has already been handled by
                // onSuccess above.
                if (result.exceptionOrNull() != null) showUpdateFailedDialog()
            }
        }.start()
    }

    /** 内部下载安装：进度写在按钮上，失败打开下载页，成功调用安装。 */
    private fun startAppDownload(info: Installer.Info) {
        checkAppButton.isEnabled = false
        checkAppButton.text = getString(R.string.app_downloading)
        // The progress callback ignores values outside 0..100, so only real percentages are
        // written to the button; the final callback gets a null file when the download fails.
        Installer.download(this, info, { pct ->
            if (pct in 0..100) checkAppButton.text = getString(R.string.app_download_pct, pct)
        }) { file ->
            if (isFinishing || isDestroyed) return@download
            checkAppButton.isEnabled = true
            if (file == null) {
                checkAppButton.text = getString(R.string.btn_check_app)
                Toast.makeText(this, R.string.app_download_failed, Toast.LENGTH_SHORT).show()
                Installer.openDownloadPage(this) // 兜底：打开下载页
            } else {
                checkAppButton.text = getString(R.string.app_installing, info.version)
                Installer.install(this, file)
                // Marking the app as checked before install finishes changes the status line to
                // the "latest" wording right away.
                appChecked = true; renderStatusLine()
            }
        }
    }

    /** 检查失败时提示，并提供前往下载页的入口。 */
    private fun showUpdateFailedDialog() {
        // Builder.show on a finishing or destroyed activity would fail to attach a window, so the
        // dialog is skipped.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(R.string.app_failed_title)
            .setMessage(R.string.app_failed_msg)
            .setPositiveButton(R.string.app_goto_download) { _, _ -> openDownloadPage() }
            .setNegativeButton(R.string.app_later, null)
            .show()
    }

    private fun openDownloadPage() {
        // If opening the page throws, for example when no app can handle the intent, the user gets
        // a long toast instead of a crash.
        runCatching { AppUpdater.openDownloadPage(this) }
            .onFailure { Toast.makeText(this, getString(R.string.app_no_browser), Toast.LENGTH_LONG).show() }
    }

    /** 数据来源：当年依据，以及下一年安排是否已公布。 */
    private fun renderSourceNote() {
        val today = Restriction.today()
        val nextYear = today.year + 1
        val sb = StringBuilder()
        sb.append(getString(R.string.source_current_prefix, today.year))
        sb.append(getString(R.string.source_rotation_format, Restriction.rotationDocYear, Restriction.rotationDocNumber))
        Restriction.holidayDocYearAndNumber(today.year)?.let {
            sb.append("；").append(getString(R.string.source_holiday_format, it.first, it.second))
        }
        // The next year counts as published when either a holiday document is known or downloaded
        // holiday tokens exist for that year; only when both are missing is the pending line
        // added.
        val nextHolidayDoc = Restriction.holidayDocYearAndNumber(nextYear)
        val nextTokens = OfficialData.holidays(this, nextYear)
        if (nextHolidayDoc == null && nextTokens.isEmpty()) {
            sb.append("\n").append(getString(R.string.source_next_pending))
        } else {
            sb.append(getString(R.string.source_next_prefix, nextYear))
            // When tokens exist but no document is known, a fixed note that the data was updated
            // by an online check is used in place of the document reference.
            sb.append(nextHolidayDoc?.let { getString(R.string.source_holiday_format, it.first, it.second) }
                ?: "已通过联网核对更新")
        }
        sb.append(getString(R.string.source_rotation_rule))
        sourceNote.text = sb.toString()
    }

    /**
     * 钉住添加某种微件到桌面。
     * [providerClass] 对应三种尺寸：WidgetProvider2x1 / WidgetProvider2x2 / BJRestrictionWidgetProvider（4×2）。
     * 用 AppWidgetManager#requestPinAppWidget 触发系统「添加微件」确认；
     * 不支持请求钉住的启动器降级提示手动添加。
     */
    private fun pinWidget(providerClass: Class<*>) {
        val mgr = AppWidgetManager.getInstance(this)
        val provider = ComponentName(this, providerClass)
        // Launchers that support pin requests show the system confirmation; the toast only reports
        // that the request was sent, not that it was accepted.
        if (mgr.isRequestPinAppWidgetSupported) {
            mgr.requestPinAppWidget(provider, null, null)
            Toast.makeText(this, R.string.toast_pin_requested, Toast.LENGTH_SHORT).show()
        } else {
            AlertDialog.Builder(this)
                .setTitle(R.string.pin_label)
                .setMessage(R.string.toast_pin_unsupported)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /** 自身 userId 非 0 即视为分身/副空间用户。 */
    private fun isCloneUser(): Boolean = Process.myUid() / 100000 != 0

    /** 分身场景显示一条提醒。 */
    private fun refreshCloneLine() {
        // Android uids encode the user as uid / 100000; for example 1010123 gives user 10, so the
        // reminder line is shown, while 10123 gives user 0 and hides it.
        findViewById<View>(R.id.clone_line).visibility = if (isCloneUser()) View.VISIBLE else View.GONE
    }

    /** 未被忽略电池优化即视为后台受限。 */
    private fun isBatteryRestricted(): Boolean {
        val pm = getSystemService(android.os.PowerManager::class.java)
        // A missing PowerManager is treated as restricted, because the null case falls back to
        // false before the negation.
        return !(pm?.isIgnoringBatteryOptimizations(packageName) ?: false)
    }

    /** 受限时显示电池优化提示行，否则隐藏。 */
    private fun refreshBatteryRow() {
        findViewById<View>(R.id.battery_row).visibility =
            if (isBatteryRestricted()) View.VISIBLE else View.GONE
    }

    /** 仅当前状态为未允许时弹，且只弹一次；已允许则任何时候都不弹。 */
    private fun maybeShowBatteryHint() {
        if (!isBatteryRestricted()) return                       // 已允许：不弹
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        if (prefs.getBoolean(KEY_BATTERY_HINTED, false)) return // 仅弹一次
        // The flag is saved before the dialog is built, so the hint counts as shown even if the
        // user dismisses it or leaves the screen.
        prefs.edit().putBoolean(KEY_BATTERY_HINTED, true).apply()
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_battery_title)
            .setMessage(R.string.dialog_battery_msg)
            .setPositiveButton(R.string.dialog_battery_go) { _, _ -> requestIgnoreBattery() }
            .setNegativeButton(R.string.dialog_battery_later, null)
            .show()
    }

    /**
     * 忽略电池优化入口：先直接请求本应用，失败再打开系统的电池优化设置列表。
     */
    private fun requestIgnoreBattery() {
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        // If the direct per-package request cannot be started, the general settings list is tried,
        // and a failure there is absorbed as well.
        runCatching { startActivity(direct) }
            .onFailure { runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } }
    }

    /** 用浏览器打开链接。 */
    private fun openUrl(url: String) {
        // Opens the link with a generic VIEW intent, which leaves the choice of app to the system;
        // with no app to open it, a long toast is shown instead of a crash.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(this, getString(R.string.app_no_browser), Toast.LENGTH_LONG).show() }
    }

    private companion object {
        /**
         * Read by autoCheckIfStale and handed to UpdateScheduler.isStale as the limit in days.
         */
        const val AUTO_CHECK_DAYS = 3   // 距上次刷新超过 N 天则拉一次
        const val PREFS = "bjrestrict_hints"
        const val KEY_BATTERY_HINTED = "battery_hinted"   // 未允许时首次提示，仅一次
    }
}
