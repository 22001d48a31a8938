package com.telviren.bjrestrict.widget

/** 2×2 今日简洁版 Provider，布局见 [com.telviren.bjrestrict.R.layout.widget_2x2]。 */
class WidgetProvider2x2 : BJRestrictionWidgetProvider()
