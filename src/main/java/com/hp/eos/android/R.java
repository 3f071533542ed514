package com.hp.eos.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static int eos_fragment_in_alpha=0x7f040000;
        public static int eos_fragment_out_alpha=0x7f040001;
        public static int eos_in_alpha=0x7f040002;
        public static int eos_in_from_left=0x7f040003;
        public static int eos_in_from_right=0x7f040004;
        public static int eos_no_annimation=0x7f040005;
        public static int eos_out_alpha=0x7f040006;
        public static int eos_out_from_left=0x7f040007;
        public static int eos_out_from_right=0x7f040008;
    }
    public static final class attr {
    }
    public static final class color {
        public static int transparent=0x7f050000;
    }
    public static final class drawable {
        public static int dialog_bg=0x7f020000;
        public static int icon=0x7f020001;
        public static int logo=0x7f020002;
        public static int splash=0x7f020003;
    }
    public static final class id {
        public static int notification_download_view_progressbar=0x7f080002;
        public static int progressbar=0x7f080000;
        public static int textview=0x7f080001;
    }
    public static final class layout {
        public static int default_busy_dialog=0x7f030000;
        public static int default_progress_dialog=0x7f030001;
        public static int eos_notification_download_view=0x7f030002;
    }
    public static final class string {
        public static int amm_appsize_error=0x7f06001a;
        public static int amm_page_model_error=0x7f060019;
        public static int app_downloaded=0x7f060002;
        public static int app_downloading=0x7f060001;
        public static int app_name=0x7f060000;
        public static int boot_dialog_choise_title=0x7f060007;
        public static int boot_dialog_clean_lable_cancel=0x7f06000a;
        public static int boot_dialog_clean_lable_sure=0x7f060009;
        public static int boot_dialog_clean_title=0x7f060008;
        public static int boot_error_cache_clean_fail=0x7f06000e;
        public static int boot_error_connect_fail=0x7f06000f;
        public static int boot_error_install_lua_fail=0x7f06000c;
        public static int boot_error_invalid_updateapp=0x7f060013;
        public static int boot_error_network_notfound=0x7f06000d;
        public static int boot_error_property_notfound=0x7f060006;
        public static int boot_error_refusal_invalid_app=0x7f060012;
        public static int boot_error_refusal_phone_disabled=0x7f060014;
        public static int boot_error_refusal_phone_session_timeout=0x7f060015;
        public static int boot_error_refusal_unknow=0x7f060010;
        public static int boot_error_refusal_unknow_app=0x7f060011;
        public static int boot_error_refusal_unknow_user=0x7f060016;
        public static int camera_cancel=0x7f060004;
        public static int camera_focus=0x7f060005;
        public static int camera_save=0x7f060003;
        public static int csni_alert_choise_1=0x7f06001d;
        public static int csni_alert_choise_2=0x7f06001e;
        public static int csni_alert_choise_cancel=0x7f06001f;
        public static int csni_alert_choise_title=0x7f06001c;
        public static int ds_lable_loading=0x7f06001b;
        public static int exit_toast=0x7f06000b;
        public static int hsi_error_retrycount=0x7f060020;
        public static int lsi_toast_gps_failed=0x7f060021;
        public static int runtime_error_alert_lable_sure=0x7f060018;
        public static int runtime_error_alert_title=0x7f060017;
        public static int tvu_lable_base=0x7f060022;
    }
    public static final class style {
        public static int default_dialog=0x7f070001;
        public static int dialog=0x7f070000;
        public static int fulltransparent=0x7f070002;
    }
}
