package com.hp.h3c;

public final class R {
    public static final class id {
		public static final int about_version_code = 0x7f07000e;
		public static final int auto_focus = 0x7f070000;
		public static final int back_login = 0x7f07002e;
		public static final int barcode_Help = 0x7f070015;
		public static final int button_back = 0x7f070013;
		public static final int button_light = 0x7f070012;
		public static final int closeBtn1 = 0x7f07001a;
		public static final int closeBtn2 = 0x7f07001c;
		public static final int closeBtn3 = 0x7f07001e;
		public static final int closeBtn4 = 0x7f070020;
		public static final int closeBtn5 = 0x7f070022;
		public static final int decode = 0x7f070001;
		public static final int decode_failed = 0x7f070002;
		public static final int decode_succeeded = 0x7f070003;
		public static final int dot01 = 0x7f070024;
		public static final int dot02 = 0x7f070025;
		public static final int dot03 = 0x7f070026;
		public static final int dot04 = 0x7f070027;
		public static final int dot05 = 0x7f070028;
		public static final int encode_failed = 0x7f070004;
		public static final int encode_succeeded = 0x7f070005;
		public static final int gridview = 0x7f07000c;
		public static final int imageView1 = 0x7f070019;
		public static final int imageView2 = 0x7f07001b;
		public static final int imageView3 = 0x7f07001d;
		public static final int imageView4 = 0x7f07001f;
		public static final int imageView5 = 0x7f070021;
		public static final int image_Help = 0x7f070014;
		public static final int launch_product_query = 0x7f070006;
		public static final int lpv_lock = 0x7f07002d;
		public static final int notification_download_view_progressbar = 0x7f07002b;
		public static final int preview_view = 0x7f070010;
		public static final int progressbar = 0x7f070029;
		public static final int quit = 0x7f070007;
		public static final int restart_preview = 0x7f070008;
		public static final int return_scan_result = 0x7f070009;
		public static final int search_book_contents_failed = 0x7f07000a;
		public static final int search_book_contents_succeeded = 0x7f07000b;
		public static final int show_username = 0x7f07002c;
		public static final int split = 0x7f07000f;
		public static final int textView_Desc = 0x7f070016;
		public static final int textview = 0x7f07002a;
		public static final int textview_title = 0x7f070018;
		public static final int tips_view = 0x7f070017;
		public static final int viewfinder_view = 0x7f070011;
		public static final int viewpager = 0x7f070023;
		public static final int webview = 0x7f07000d;
    }
    public static final class attr {
        /** 宽高比 */
        public static final int aspect = 0x7f010000;
    }
    public static final class raw {
		public static final int beep = 0x7f050000;
	}

	public static final class color {
		public static final int result_view = 0x7f060001;
		public static final int transparent = 0x7f060000;
		public static final int viewfinder_frame = 0x7f060004;
		public static final int viewfinder_laser = 0x7f060005;
		public static final int viewfinder_mask = 0x7f060002;
		public static final int possible_result_points = 0x7f060003;
	}

	public static final class styleable {
		public static final int LockPatternView_aspect = 0x00;
		public static final int[] LockPatternView = { R.attr.aspect };
	};

	public static final class anim {
		public static final int eos_fragment_in_alpha = 0x7f040000;
		public static final int eos_fragment_out_alpha = 0x7f040001;
		public static final int eos_in_alpha = 0x7f040002;
		public static final int eos_in_from_left = 0x7f040003;
		public static final int eos_in_from_right = 0x7f040004;
		public static final int eos_no_annimation = 0x7f040005;
		public static final int eos_out_alpha = 0x7f040006;
		public static final int eos_out_from_left = 0x7f040007;
		public static final int eos_out_from_right = 0x7f040008;
	};

	public static final class layout {
		public static final int activity_capture = 0x7f030000;
		public static final int activity_title = 0x7f030001; 
		public static final int barcode_help_1 = 0x7f030002;
		public static final int barcode_help_2 = 0x7f030003;
		public static final int barcode_help_3 = 0x7f030004;
		public static final int barcode_help_4 = 0x7f030005;
		public static final int barcode_help_5 = 0x7f030006;
		public static final int barcode_help_main = 0x7f030007;
		public static final int default_busy_dialog = 0x7f030008;
		public static final int default_progress_dialog = 0x7f030009;
		public static final int eos_notification_download_view = 0x7f03000a;
		public static final int gesture_activity = 0x7f03000b;
	};

	public static final class drawable {
		public static final int barcode_back = 0x7f020000;
		public static final int barcode_btn = 0x7f020001;
		public static final int barcode_icon1 = 0x7f020002;
		public static final int barcode_icon2 = 0x7f020003;
		public static final int barcode_kuang = 0x7f020004;
		public static final int btn_code_lock_default_holo = 0x7f020005;
		public static final int btn_code_lock_touched_holo = 0x7f020006;
		public static final int cancel_back = 0x7f020007;
		public static final int close = 0x7f020008;
		public static final int dialog_bg = 0x7f020009;
		public static final int dot_focused = 0x7f02000a;
		public static final int dot_normal = 0x7f02000b;
		public static final int help = 0x7f02000c;
		public static final int help_1 = 0x7f02000d;
		public static final int help_2 = 0x7f02000e;
		public static final int help_3 = 0x7f02000f;
		public static final int help_4 = 0x7f020010;
		public static final int help_5 = 0x7f020011;
		public static final int icon = 0x7f020012;
		public static final int indicator_code_lock_drag_direction_green_up_holo = 0x7f020013;
		public static final int indicator_code_lock_drag_direction_red_up_holo = 0x7f020014;
		public static final int indicator_code_lock_point_area_default_holo = 0x7f020015;
		public static final int indicator_code_lock_point_area_green_holo = 0x7f020016;
		public static final int indicator_code_lock_point_area_red_holo = 0x7f020017;
		public static final int light_off = 0x7f020018;
		public static final int light_on = 0x7f020019;
		public static final int logo = 0x7f02001a;
		public static final int mm_title_back_btn = 0x7f02001b;
		public static final int mm_title_back_focused = 0x7f02001c;
		public static final int mm_title_back_normal = 0x7f02001d;
		public static final int mm_title_back_pressed = 0x7f02001e;
		public static final int mmtitle_bg_alpha = 0x7f02001f;
		public static final int splash = 0x7f020020;
	};

	public static final class string {
		public static final int amm_appsize_error = 0x7f08001c;
		public static final int amm_page_model_error = 0x7f08001b;
		public static final int app_downloaded = 0x7f080002;
		public static final int app_downloading = 0x7f080001;
		public static final int app_name = 0x7f080000;
		public static final int barcode_title = 0x7f08002a;
		public static final int boot_dialog_choise_title = 0x7f080009;
		public static final int boot_dialog_clean_lable_cancel = 0x7f08000c;
		public static final int boot_dialog_clean_lable_sure = 0x7f08000b;
		public static final int boot_dialog_clean_title = 0x7f08000a;
		public static final int boot_error_cache_clean_fail = 0x7f080010;
		public static final int boot_error_connect_fail = 0x7f080011;
		public static final int boot_error_install_lua_fail = 0x7f08000e;
		public static final int boot_error_invalid_updateapp = 0x7f080015;
		public static final int boot_error_network_notfound = 0x7f08000f;
		public static final int boot_error_property_notfound = 0x7f080008;
		public static final int boot_error_refusal_invalid_app = 0x7f080014;
		public static final int boot_error_refusal_phone_disabled = 0x7f080016;
		public static final int boot_error_refusal_phone_session_timeout = 0x7f080017;
		public static final int boot_error_refusal_unknow = 0x7f080012;
		public static final int boot_error_refusal_unknow_app = 0x7f080013;
		public static final int boot_error_refusal_unknow_user = 0x7f080018;
		public static final int camera_cancel = 0x7f080004;
		public static final int camera_focus = 0x7f080005;
		public static final int camera_save = 0x7f080003;
		public static final int csni_alert_choise_1 = 0x7f08001f;
		public static final int csni_alert_choise_2 = 0x7f080020;
		public static final int csni_alert_choise_cancel = 0x7f080021;
		public static final int csni_alert_choise_title = 0x7f08001e;
		public static final int ds_lable_loading = 0x7f08001d;
		public static final int entry_barcode = 0x7f080029;
		public static final int exit_toast = 0x7f08000d;
		public static final int hsi_error_retrycount = 0x7f080022;
		public static final int lockscreen_access_pattern_cell_added = 0x7f080027;
		public static final int lockscreen_access_pattern_cleared = 0x7f080026;
		public static final int lockscreen_access_pattern_detected = 0x7f080028;
		public static final int lockscreen_access_pattern_start = 0x7f080025;
		public static final int lsi_toast_gps_failed = 0x7f080023;
		public static final int runtime_error_alert_lable_sure = 0x7f08001a;
		public static final int runtime_error_alert_title = 0x7f080019;
		public static final int scan_text = 0x7f080007;
		public static final int scanning = 0x7f080006;
		public static final int tips_text = 0x7f08002b;
		public static final int tvu_lable_base = 0x7f080024;
	};

	public static final class style {
		public static final int dialog = 0x7f090000;
		public static final int default_dialog = 0x7f090001;
		public static final int fulltransparent = 0x7f090002;
		public static final int dot_style = 0x7f090003;
	};
}
