package com.telviren.bjrestrict.net

import android.content.Intent
import android.widget.Button
import com.telviren.bjrestrict.MainActivity
import com.telviren.bjrestrict.R
import com.telviren.bjrestrict.app
import com.telviren.bjrestrict.awaitMain
import com.telviren.bjrestrict.idle
import com.telviren.bjrestrict.data.OfficialData
import com.telviren.bjrestrict.launch
import com.telviren.bjrestrict.serve
import com.telviren.bjrestrict.stubs.StandInWeb
import com.telviren.bjrestrict.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Job 8: btn_check_app against the stand-in install page, release API and download. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val page = "www.pgyer.com/example-app"
    private val release = "api.github.com/repos/example-owner/example-widget/releases/latest"

    @Before
    fun checkedRecently() = OfficialData.markChecked(app(), null)

    @After
    fun stop() = StandInWeb.stop()

    private fun checkApp(files: Map<String, String>): MainActivity {
        serve(files)
        val a = launch()
        val button = a.findViewById<Button>(R.id.btn_check_app)
        button.performClick()
        assertFalse(button.isEnabled)
        awaitMain { button.isEnabled }
        return a
    }

    @Test
    fun newerReleaseWithApkIsDownloadedAndHandedToTheInstaller() {
        val apk = "github.com/example-owner/example-widget/releases/download/v9.9/app.apk"
        val a = checkApp(mapOf(apk to "APK-BYTES", release to """{"tag_name":"v9.9","assets":[
            {"name":"notes.txt","browser_download_url":"https://x/notes.txt"},{"name":"app.apk","browser_download_url":"https://$apk"}]}"""))
        assertEquals("正在安装 9.9…", a.text(R.id.btn_check_app))
        val install = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("APK-BYTES", app().contentResolver.openInputStream(install.data)!!.use { it.reader().readText() })
    }

    @Test
    fun sameVersionAsInstalledIsLatest() {
        val a = checkApp(mapOf(page to "<div>版本：4.0</div>"))
        assertEquals("已是最新版本 4.0", ShadowToast.getTextOfLatestToast())
        assertTrue(a.text(R.id.status_line).endsWith("App 4.0（22）已是最新"))
    }

    @Test
    fun newerWithoutDirectLinkOpensTheDownloadPage() {
        checkApp(mapOf(page to "版本：4.1"))
        assertEquals("发现新版本 4.1", ShadowToast.getTextOfLatestToast())
        assertEquals(AppUpdater.DOWNLOAD_PAGE, shadowOf(app()).nextStartedActivity.dataString)
    }

    @Test
    fun brokenAnswerOffersTheDownloadPage() {
        checkApp(mapOf(release to "{broken"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("检查更新失败", shadowOf(dialog).title)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(AppUpdater.DOWNLOAD_PAGE, shadowOf(app()).nextStartedActivity.dataString)
    }

    @Test
    fun versionRules() {
        assertTrue(AppUpdater.isNewer("v1.10", "1.9"))
        assertTrue(AppUpdater.isNewer("1.6.1", "V1.6"))
        assertFalse(AppUpdater.isNewer("1.6", "1.6.0"))
        assertFalse(AppUpdater.isNewer("1.5.9", "1.6"))
        for (bad in listOf("", "1.x", "1..2", "1.6.")) assertFalse(bad, AppUpdater.isNewer(bad, "0.1"))
        assertEquals("1.6.8", AppUpdater.parsePgyerPage("版本： 1.6.8").version)
    }
}
