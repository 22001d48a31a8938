package com.telviren.bjrestrict;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background=0x7f080000;
        public static int widget_divider=0x7f080001;
        public static int widget_text_primary=0x7f080002;
        public static int widget_text_secondary=0x7f080003;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_logo=0x7f020000;
        public static int ic_launcher_foreground=0x7f020001;
        public static int ic_launcher_monochrome=0x7f020002;
        public static int light_amber=0x7f020003;
        public static int light_amber_dark=0x7f020004;
        public static int light_green=0x7f020005;
        public static int light_green_dark=0x7f020006;
        public static int light_red=0x7f020007;
        public static int light_red_dark=0x7f020008;
        public static int preview_widget_2x1=0x7f020009;
        public static int preview_widget_2x2=0x7f02000a;
        public static int preview_widget_4x2=0x7f02000b;
        public static int widget_card=0x7f02000c;
        public static int widget_card_dark=0x7f02000d;
        public static int widget_card_pill=0x7f02000e;
        public static int widget_card_pill_dark=0x7f02000f;
        public static int widget_divider=0x7f020010;
        public static int wm22_huo=0x7f020011;
        public static int wm22_jin=0x7f020012;
        public static int wm22_mu=0x7f020013;
        public static int wm22_ri=0x7f020014;
        public static int wm22_shui=0x7f020015;
        public static int wm22_tu=0x7f020016;
        public static int wm22_yue=0x7f020017;
        public static int wm4x2_huo=0x7f020018;
        public static int wm4x2_jin=0x7f020019;
        public static int wm4x2_mu=0x7f02001a;
        public static int wm4x2_ri=0x7f02001b;
        public static int wm4x2_shui=0x7f02001c;
        public static int wm4x2_tu=0x7f02001d;
        public static int wm4x2_yue=0x7f02001e;
        public static int wx_qr=0x7f02001f;
        public static int ic_app_icon=0x7f020020;
    }

    public static final class id {
        private id() {}

        public static int battery_line=0x7f030000;
        public static int battery_row=0x7f030001;
        public static int bg_card=0x7f030002;
        public static int brief_card=0x7f030003;
        public static int btn_battery=0x7f030004;
        public static int btn_check=0x7f030005;
        public static int btn_check_app=0x7f030006;
        public static int btn_notice=0x7f030007;
        public static int btn_pin_2x1=0x7f030008;
        public static int btn_pin_2x2=0x7f030009;
        public static int btn_pin_4x2=0x7f03000a;
        public static int btn_site=0x7f03000b;
        public static int btn_wx_copy=0x7f03000c;
        public static int btn_wx_open=0x7f03000d;
        public static int btn_wx_qr=0x7f03000e;
        public static int clone_line=0x7f03000f;
        public static int img_brand_logo=0x7f030010;
        public static int img_wx_qr=0x7f030011;
        public static int label_today=0x7f030012;
        public static int label_tomorrow=0x7f030013;
        public static int light_today=0x7f030014;
        public static int light_tomorrow=0x7f030015;
        public static int numbers=0x7f030016;
        public static int numbers_today=0x7f030017;
        public static int numbers_tomorrow=0x7f030018;
        public static int period_line=0x7f030019;
        public static int scope_line=0x7f03001a;
        public static int source_note=0x7f03001b;
        public static int status_label=0x7f03001c;
        public static int status_light=0x7f03001d;
        public static int status_line=0x7f03001e;
        public static int watermark=0x7f03001f;
        public static int watermark_full=0x7f030020;
        public static int widget_root=0x7f030021;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main=0x7f040000;
        public static int widget_2x2=0x7f040001;
        public static int widget_bj_restriction=0x7f040002;
        public static int widget_compact=0x7f040003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f050000;
        public static int ic_launcher_round=0x7f050001;
    }

    public static final class string {
        private string() {}

        public static int app_checking=0x7f060000;
        public static int app_download_failed=0x7f060001;
        public static int app_download_pct=0x7f060002;
        public static int app_downloading=0x7f060003;
        public static int app_failed_msg=0x7f060004;
        public static int app_failed_title=0x7f060005;
        public static int app_found_msg=0x7f060006;
        public static int app_found_title=0x7f060007;
        public static int app_goto_download=0x7f060008;
        public static int app_installing=0x7f060009;
        public static int app_later=0x7f06000a;
        public static int app_latest=0x7f06000b;
        public static int app_name=0x7f06000c;
        public static int app_no_browser=0x7f06000d;
        public static int battery_line=0x7f06000e;
        public static int btn_battery=0x7f06000f;
        public static int btn_check_app=0x7f060010;
        public static int btn_check_data=0x7f060011;
        public static int btn_notice=0x7f060012;
        public static int btn_site=0x7f060013;
        public static int btn_wx_close=0x7f060014;
        public static int btn_wx_copy=0x7f060015;
        public static int btn_wx_open=0x7f060016;
        public static int btn_wx_qr=0x7f060017;
        public static int btn_wx_save=0x7f060018;
        public static int clone_line=0x7f060019;
        public static int dialog_battery_go=0x7f06001a;
        public static int dialog_battery_later=0x7f06001b;
        public static int dialog_battery_msg=0x7f06001c;
        public static int dialog_battery_title=0x7f06001d;
        public static int dialog_wx_title=0x7f06001e;
        public static int notes=0x7f06001f;
        public static int pin_2x1=0x7f060020;
        public static int pin_2x2=0x7f060021;
        public static int pin_4x2=0x7f060022;
        public static int pin_label=0x7f060023;
        public static int scope_line=0x7f060024;
        public static int source_current_prefix=0x7f060025;
        public static int source_holiday_format=0x7f060026;
        public static int source_next_pending=0x7f060027;
        public static int source_next_prefix=0x7f060028;
        public static int source_rotation_format=0x7f060029;
        public static int source_rotation_rule=0x7f06002a;
        public static int status_app=0x7f06002b;
        public static int status_app_latest=0x7f06002c;
        public static int status_data_checking=0x7f06002d;
        public static int status_data_failed=0x7f06002e;
        public static int status_data_never=0x7f06002f;
        public static int status_data_ok=0x7f060030;
        public static int status_sep=0x7f060031;
        public static int toast_battery_still=0x7f060032;
        public static int toast_pin_requested=0x7f060033;
        public static int toast_pin_unsupported=0x7f060034;
        public static int toast_wx_copied=0x7f060035;
        public static int toast_wx_missing=0x7f060036;
        public static int toast_wx_save_fail=0x7f060037;
        public static int toast_wx_saved=0x7f060038;
        public static int widget_title=0x7f060039;
        public static int wx_desc=0x7f06003a;
        public static int wx_id_line=0x7f06003b;
        public static int wx_name=0x7f06003c;
        public static int wx_qr_desc=0x7f06003d;
        public static int wx_section=0x7f06003e;
    }

    public static final class xml {
        private xml() {}

        public static int bj_restriction_widget_info=0x7f070000;
        public static int widget_info_2x1=0x7f070001;
        public static int widget_info_2x2=0x7f070002;
    }
}
