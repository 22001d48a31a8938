package com.telviren.bjrestrict

import android.app.Activity
import android.app.Application
import android.graphics.drawable.Drawable
import android.os.Looper
import android.widget.TextView
import com.telviren.bjrestrict.stubs.StandInWeb
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun app(): Application = RuntimeEnvironment.getApplication()

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun resIdOf(drawable: Drawable?): Int = shadowOf(drawable).createdFromResId

/** Serves [files] ("<host>/<path>" to body) through the stand-in web server of stubs/. */
fun serve(files: Map<String, String>) {
    val root = Files.createTempDirectory("web").toFile()
    files.forEach { (path, body) -> File(root, path).apply { parentFile.mkdirs(); writeText(body) } }
    StandInWeb.serve(root)
}

/** Runs the main looper until [done] holds; worker threads post their results to it. */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun cn(d: LocalDate) = "${d.year}年${d.monthValue}月${d.dayOfMonth}日"

/** The official sites: the rotation [start]..[end] on the list page, and holiday notices of [year] and the next year. */
fun officialSite(start: LocalDate, end: LocalDate, year: Int, notice: String): Map<String, String> = mapOf(
    "www.beijing.gov.cn/fuwu/bmfw/bmzt/whts/xxwh/index.html" to
        "<li><a href=\"./t1.html\" title=\"${cn(start)}至${cn(end)}限行车牌尾号\">轮换</a></li>",
    "sousuo.www.gov.cn/search-gov/data" to """{"searchVO":{"listVO":[
        {"title":"关于${year}年部分节假日安排的通知","url":"https://www.gov.cn/n/$year.htm"},
        {"title":"关于${year + 1}年部分节假日安排的通知","url":"https://www.gov.cn/n/${year + 1}.htm"}]}}""",
    "www.gov.cn/n/$year.htm" to "<p>$notice</p>",
    "www.gov.cn/n/${year + 1}.htm" to "<p>元旦：1月1日至3日放假。</p>",
)
