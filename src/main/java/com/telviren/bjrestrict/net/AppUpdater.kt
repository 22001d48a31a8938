/*
 * Finds the latest published app version by reading a version label from the download page and, if
 * that fails for any reason, querying the GitHub latest-release API. Both fetches use the same
 * timeouts, require HTTP 200, read the whole body as text and disconnect in a finally block.
 * runCatching turns any exception into a failed Result. Versions are reduced to dot-separated
 * integers with a leading v removed, and isNewer compares them numerically. Only the GitHub path
 * can provide an APK link.
 */
package com.telviren.bjrestrict.net

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** 更新检查：先读蒲公英安装页上的版本号，失败时回退到 GitHub 最新 release。 */
object AppUpdater {
    const val REPO = "example-owner/example-widget"
    const val API_LATEST = "https://api.github.com/repos/$REPO/releases/latest"
    const val DOWNLOAD_PAGE = "https://www.pgyer.com/example-app"

    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 8_000

    data class Release(
        val version: String,            // 规范化后，如 "1.6.8"
        val pageUrl: String = DOWNLOAD_PAGE,
        val apkUrl: String? = null,     // release 里 .apk 资产的直链；安装页没有
    )

    /** 蒲公英页面当前发布的版本；解析不出版本号就抛异常。 */
    fun parsePgyerPage(html: String): Release {
        /**
         * Takes the first "版本：" label followed by optional whitespace and dotted digits, for
         * example "版本： 1.6.8" gives "1.6.8".
         */
        val m = Regex("""版本：\s*(\d+(?:\.\d+)*)""").find(html)
            ?: throw IllegalStateException("安装页里没找到版本号")
        val version = normalizeVersion(m.groupValues[1])
            ?: throw IllegalStateException("安装页版本号不合法：${m.groupValues[1]}")
        return Release(version)
    }

    /**
     * When the page fails, the GitHub Result is returned even if it also failed, so the caller
     * sees the GitHub error, not the page error.
     */
    fun fetchLatest(): Result<Release> =
        fetchPgyerPage().let { if (it.isSuccess) it else fetchGitHub() }

    private fun fetchPgyerPage(): Result<Release> = runCatching {
        val conn = URL(DOWNLOAD_PAGE).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) bjrestrict-android")
        try {
            // The throw happens inside try, so disconnect still runs, and the status code ends up
            // in the failed Result's message.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${conn.responseCode}")
            parsePgyerPage(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
    }

    private fun fetchGitHub(): Result<Release> = runCatching {
        val conn = URL(API_LATEST).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.setRequestProperty("Accept", "application/vnd.github+json")
        conn.setRequestProperty("User-Agent", "bjrestrict-android")
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${conn.responseCode}")
            parseRelease(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
    }

    /** 解析 GitHub release JSON。 */
    fun parseRelease(json: String): Release {
        val root = JSONObject(json)
        val tag = root.optString("tag_name")
        val version = normalizeVersion(tag)
            ?: throw IllegalStateException("无法从标签解析版本号：$tag")
        // A response without "assets" is treated as having none, which leaves apkUrl null.
        val assets = root.optJSONArray("assets") ?: JSONArray()
        val apk = (0 until assets.length()).map { assets.getJSONObject(it) }
            .firstOrNull { it.optString("name").endsWith(".apk") }
        // optString returns an empty string when the asset has no download URL, so apkUrl can be
        // empty rather than null.
        return Release(version, apkUrl = apk?.optString("browser_download_url"))
    }

    fun openDownloadPage(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_PAGE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** 去掉前导 'v'，要求纯点分数字；不合法返 null。 */
    fun normalizeVersion(raw: String): String? {
        // Trims the input and drops one leading v or V, so " v1.6.8 " becomes "1.6.8". The string
        // is kept only if every segment parses as an integer.
        val v = raw.trim().removePrefix("v").removePrefix("V")
        return if (parseVersion(v) == null) null else v
    }

    /** "1.6.8" -> [1,6,8]；任一段非数字返 null。 */
    fun parseVersion(v: String): List<Int>? {
        if (v.isBlank()) return null
        val parts = ArrayList<Int>()
        for (seg in v.split('.')) {
            // Any non-integer segment rejects the whole version. "1..2" splits into an empty
            // middle segment and returns null.
            parts.add(seg.toIntOrNull() ?: return null)
        }
        return parts.ifEmpty { null }
    }

    /** remote 是否比 local 更新（数值逐段比较，缺省补 0）。任一非法 -> false。 */
    fun isNewer(remote: String, local: String): Boolean {
        val r = parseVersion(normalizeVersion(remote) ?: return false) ?: return false
        val l = parseVersion(normalizeVersion(local) ?: return false) ?: return false
        // Shorter versions are padded with zeros. "1.7" against "1.6.9" compares [1,7,0] with
        // [1,6,9] and returns true at the second segment. "1.6" against "1.6.0" finds no
        // difference and returns false.
        val n = maxOf(r.size, l.size)
        for (i in 0 until n) {
            val a = r.getOrElse(i) { 0 }
            val b = l.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }
}
