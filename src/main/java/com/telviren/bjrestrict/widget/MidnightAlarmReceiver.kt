package com.telviren.bjrestrict.widget

/** 午夜闹钟接收器：ACTION_MIDNIGHT 由基类处理（载入数据、刷新全部 widget、排定下一个午夜）。 */
class MidnightAlarmReceiver : BJRestrictionWidgetProvider()
