package com.telviren.bjrestrict

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.telviren.bjrestrict.data.OfficialData
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Job 13: the WeChat contact buttons. */
@RunWith(RobolectricTestRunner::class)
class WxContactTest {
    @Before
    fun checkedRecently() = OfficialData.markChecked(app(), null)

    @Test
    fun copyPutsTheIdOnTheClipboard() {
        launch().findViewById<View>(R.id.btn_wx_copy).performClick()
        val clip = app().getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("telviren_bj", clip.getItemAt(0).text)
        assertEquals("微信号已复制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openStartsWeChatOrSaysItIsMissing() {
        val open = launch().findViewById<View>(R.id.btn_wx_open)
        open.performClick()
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast())
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.mm")
        shadowOf(app().packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.tencent.mm"; name = "com.tencent.mm.ui.LauncherUI" }
        })
        open.performClick()
        assertEquals("com.tencent.mm", shadowOf(app()).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun qrDialogSavesTheImageToPictures() {
        val a = launch()
        a.findViewById<View>(R.id.img_wx_qr).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("微信二维码", shadowOf(dialog).title)
        val saved = ByteArrayOutputStream()
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("二维码已保存到相册", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(app().resources.openRawResource(R.drawable.wx_qr).readBytes(), saved.toByteArray())
        val insert = shadowOf(a.contentResolver).insertStatements.single()
        assertEquals(Environment.DIRECTORY_PICTURES, insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    }
}
