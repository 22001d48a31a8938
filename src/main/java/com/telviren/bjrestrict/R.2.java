package com.telviren.bjrestrict;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int widget_divider = 0x7f010000;
		public static int widget_text_primary = 0x7f010001;
		public static int widget_text_secondary = 0x7f010002;
	}

	public static final class drawable {
		private drawable() {}

		public static int ic_app_icon = 0x7f020000;
		public static int light_amber = 0x7f020001;
		public static int light_amber_dark = 0x7f020002;
		public static int light_green = 0x7f020003;
		public static int light_green_dark = 0x7f020004;
		public static int light_red = 0x7f020005;
		public static int light_red_dark = 0x7f020006;
		public static int preview_widget_2x1 = 0x7f020007;
		public static int preview_widget_2x2 = 0x7f020008;
		public static int preview_widget_4x2 = 0x7f020009;
		public static int widget_card = 0x7f02000a;
		public static int widget_card_dark = 0x7f02000b;
		public static int widget_card_pill = 0x7f02000c;
		public static int widget_card_pill_dark = 0x7f02000d;
		public static int widget_divider = 0x7f02000e;
		public static int wm22_huo = 0x7f02000f;
		public static int wm22_jin = 0x7f020010;
		public static int wm22_mu = 0x7f020011;
		public static int wm22_ri = 0x7f020012;
		public static int wm22_shui = 0x7f020013;
		public static int wm22_tu = 0x7f020014;
		public static int wm22_yue = 0x7f020015;
		public static int wm4x2_huo = 0x7f020016;
		public static int wm4x2_jin = 0x7f020017;
		public static int wm4x2_mu = 0x7f020018;
		public static int wm4x2_ri = 0x7f020019;
		public static int wm4x2_shui = 0x7f02001a;
		public static int wm4x2_tu = 0x7f02001b;
		public static int wm4x2_yue = 0x7f02001c;
		public static int wx_qr = 0x7f02001d;
	}

	public static final class id {
		private id() {}

		public static int battery_line = 0x7f030000;
		public static int battery_row = 0x7f030001;
		public static int bg_card = 0x7f030002;
		public static int brief_card = 0x7f030003;
		public static int btn_battery = 0x7f030004;
		public static int btn_check = 0x7f030005;
		public static int btn_check_app = 0x7f030006;
		public static int btn_notice = 0x7f030007;
		public static int btn_pin_2x1 = 0x7f030008;
		public static int btn_pin_2x2 = 0x7f030009;
		public static int btn_pin_4x2 = 0x7f03000a;
		public static int btn_site = 0x7f03000b;
		public static int btn_wx_copy = 0x7f03000c;
		public static int btn_wx_open = 0x7f03000d;
		public static int btn_wx_qr = 0x7f03000e;
		public static int clone_line = 0x7f03000f;
		public static int img_wx_qr = 0x7f030010;
		public static int label_today = 0x7f030011;
		public static int label_tomorrow = 0x7f030012;
		public static int light_today = 0x7f030013;
		public static int light_tomorrow = 0x7f030014;
		public static int numbers = 0x7f030015;
		public static int numbers_today = 0x7f030016;
		public static int numbers_tomorrow = 0x7f030017;
		public static int period_line = 0x7f030018;
		public static int scope_line = 0x7f030019;
		public static int source_note = 0x7f03001a;
		public static int status_label = 0x7f03001b;
		public static int status_light = 0x7f03001c;
		public static int status_line = 0x7f03001d;
		public static int watermark = 0x7f03001e;
		public static int watermark_full = 0x7f03001f;
		public static int widget_root = 0x7f030020;
	}

	public static final class layout {
		private layout() {}

		public static int activity_main = 0x7f040000;
		public static int widget_2x2 = 0x7f040001;
		public static int widget_bj_restriction = 0x7f040002;
		public static int widget_compact = 0x7f040003;
	}

	public static final class string {
		private string() {}

		public static int app_checking = 0x7f050000;
		public static int app_download_failed = 0x7f050001;
		public static int app_download_pct = 0x7f050002;
		public static int app_downloading = 0x7f050003;
		public static int app_failed_msg = 0x7f050004;
		public static int app_failed_title = 0x7f050005;
		public static int app_found_msg = 0x7f050006;
		public static int app_found_title = 0x7f050007;
		public static int app_goto_download = 0x7f050008;
		public static int app_installing = 0x7f050009;
		public static int app_later = 0x7f05000a;
		public static int app_latest = 0x7f05000b;
		public static int app_name = 0x7f05000c;
		public static int app_no_browser = 0x7f05000d;
		public static int battery_line = 0x7f05000e;
		public static int btn_battery = 0x7f05000f;
		public static int btn_check_app = 0x7f050010;
		public static int btn_check_data = 0x7f050011;
		public static int btn_notice = 0x7f050012;
		public static int btn_site = 0x7f050013;
		public static int btn_wx_close = 0x7f050014;
		public static int btn_wx_copy = 0x7f050015;
		public static int btn_wx_open = 0x7f050016;
		public static int btn_wx_qr = 0x7f050017;
		public static int btn_wx_save = 0x7f050018;
		public static int clone_line = 0x7f050019;
		public static int dialog_battery_go = 0x7f05001a;
		public static int dialog_battery_later = 0x7f05001b;
		public static int dialog_battery_msg = 0x7f05001c;
		public static int dialog_battery_title = 0x7f05001d;
		public static int dialog_wx_title = 0x7f05001e;
		public static int notes = 0x7f05001f;
		public static int pin_2x1 = 0x7f050020;
		public static int pin_2x2 = 0x7f050021;
		public static int pin_4x2 = 0x7f050022;
		public static int pin_label = 0x7f050023;
		public static int scope_line = 0x7f050024;
		public static int source_current_prefix = 0x7f050025;
		public static int source_holiday_format = 0x7f050026;
		public static int source_next_pending = 0x7f050027;
		public static int source_next_prefix = 0x7f050028;
		public static int source_rotation_format = 0x7f050029;
		public static int source_rotation_rule = 0x7f05002a;
		public static int status_app = 0x7f05002b;
		public static int status_app_latest = 0x7f05002c;
		public static int status_data_checking = 0x7f05002d;
		public static int status_data_failed = 0x7f05002e;
		public static int status_data_never = 0x7f05002f;
		public static int status_data_ok = 0x7f050030;
		public static int status_sep = 0x7f050031;
		public static int toast_battery_still = 0x7f050032;
		public static int toast_pin_requested = 0x7f050033;
		public static int toast_pin_unsupported = 0x7f050034;
		public static int toast_wx_copied = 0x7f050035;
		public static int toast_wx_missing = 0x7f050036;
		public static int toast_wx_save_fail = 0x7f050037;
		public static int toast_wx_saved = 0x7f050038;
		public static int widget_title = 0x7f050039;
		public static int wx_desc = 0x7f05003a;
		public static int wx_id_line = 0x7f05003b;
		public static int wx_name = 0x7f05003c;
		public static int wx_qr_desc = 0x7f05003d;
		public static int wx_section = 0x7f05003e;
	}

	public static final class xml {
		private xml() {}

		public static int bj_restriction_widget_info = 0x7f060000;
		public static int widget_info_2x1 = 0x7f060001;
		public static int widget_info_2x2 = 0x7f060002;
	}
}
