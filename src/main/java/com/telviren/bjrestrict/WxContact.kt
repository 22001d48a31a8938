package com.telviren.bjrestrict

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Toast

/** 微信联系：复制微信号、打开微信、二维码大图（可保存到相册）。 */
object WxContact {
    /** 与界面 wx_id_line 显示的微信号一致。 */
    const val WX_ID = "telviren_bj"
    private const val WECHAT_PACKAGE = "com.tencent.mm"

    fun copy(context: Context) {
        val cm = context.getSystemService(ClipboardManager::class.java)
        cm.setPrimaryClip(ClipData.newPlainText("WeChat ID", WX_ID))
        Toast.makeText(context, R.string.toast_wx_copied, Toast.LENGTH_SHORT).show()
    }

    /** 通过微信的启动 intent 打开；未安装时提示。 */
    fun openWeChat(context: Context) {
        val launch = context.packageManager.getLaunchIntentForPackage(WECHAT_PACKAGE)
        if (launch == null) {
            Toast.makeText(context, R.string.toast_wx_missing, Toast.LENGTH_SHORT).show()
        } else {
            context.startActivity(launch)
        }
    }

    fun showQr(activity: Activity) {
        val image = ImageView(activity).apply {
            setImageResource(R.drawable.wx_qr)
            adjustViewBounds = true
            contentDescription = activity.getString(R.string.wx_qr_desc)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_wx_title)
            .setView(image)
            .setPositiveButton(R.string.btn_wx_save) { _, _ -> saveQr(activity) }
            .setNegativeButton(R.string.btn_wx_close, null)
            .show()
    }

    /** 把二维码图片原样写入系统相册（Pictures）。 */
    private fun saveQr(context: Context) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "bjrestrict_wx_qr.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val saved = runCatching {
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            resolver.openOutputStream(uri)!!.use { out ->
                context.resources.openRawResource(R.drawable.wx_qr).use { it.copyTo(out) }
            }
        }.isSuccess
        Toast.makeText(context, if (saved) R.string.toast_wx_saved else R.string.toast_wx_save_fail, Toast.LENGTH_SHORT).show()
    }
}
