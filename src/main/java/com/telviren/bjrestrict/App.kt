/*
 * Runs once at process start: loads the official data and then refreshes every widget, ignoring
 * any exception thrown by either step.
 */
package com.telviren.bjrestrict

import android.app.Application
import com.telviren.bjrestrict.net.OfficialDataLoader
import com.telviren.bjrestrict.widget.WidgetUpdater

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // 进程启动时先加载官方数据，再刷新小组件；任何异常都忽略。
        runCatching {
            OfficialDataLoader.load(this)
            // 加载完成后刷新全部小组件
            WidgetUpdater.updateAll(this)
        }
    }
}
