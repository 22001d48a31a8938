package com.telviren.bjrestrict.widget

/** 2×1 精简版 Provider，布局见 [com.telviren.bjrestrict.R.layout.widget_compact]。 */
class WidgetProvider2x1 : BJRestrictionWidgetProvider()
