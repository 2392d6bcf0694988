package eu.dorretix.surveillancelauncher;

public final class R {

    private R() {
    }

    public static final class color {

        public static int ic_banner_background = 0x7f03000c;

        public static int ic_channel_background = 0x7f03000d;

        public static int ic_launcher_background = 0x7f03000e;

        public static int im_black = 0x7f03000f;

        public static int im_red = 0x7f030010;

        public static int im_white = 0x7f030011;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_action_name = 0x7f050054;

        public static int ic_stat_name = 0x7f05005b;

        public static int im_security = 0x7f05005d;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_banner = 0x7f0a0000;

        public static int ic_banner_foreground = 0x7f0a0001;

        public static int ic_channel = 0x7f0a0002;

        public static int ic_channel_foreground = 0x7f0a0003;

        public static int ic_launcher = 0x7f0a0004;

        public static int ic_launcher_foreground = 0x7f0a0005;

        public static int ic_launcher_round = 0x7f0a0006;

        private mipmap() {
        }
    }

    public static final class plurals {

        public static int camera_ip_search_added_count = 0x7f0b0000;

        public static int camera_ip_search_found_count = 0x7f0b0001;

        private plurals() {
        }
    }

    public static final class raw {

        public static int im_security_splash_1080p = 0x7f0c0000;

        public static int im_security_splash_4k = 0x7f0c0001;

        public static int im_security_splash_720p = 0x7f0c0002;

        private raw() {
        }
    }

    public static final class string {

        public static int action_cancel = 0x7f0d0000;

        public static int action_close = 0x7f0d0001;

        public static int action_ok = 0x7f0d0002;

        public static int action_retry = 0x7f0d0003;

        public static int app_id = 0x7f0d0005;

        public static int app_name = 0x7f0d0006;

        public static int app_update_available_message = 0x7f0d0007;

        public static int app_update_available_title = 0x7f0d0008;

        public static int app_update_checking = 0x7f0d0009;

        public static int app_update_download_failed = 0x7f0d000a;

        public static int app_update_error_empty = 0x7f0d000b;

        public static int app_update_error_file_missing = 0x7f0d000c;

        public static int app_update_error_folder = 0x7f0d000d;

        public static int app_update_error_http = 0x7f0d000e;

        public static int app_update_error_insecure_redirect = 0x7f0d000f;

        public static int app_update_error_install_permission = 0x7f0d0010;

        public static int app_update_error_invalid_apk = 0x7f0d0011;

        public static int app_update_error_replace_old = 0x7f0d0012;

        public static int app_update_error_signature = 0x7f0d0013;

        public static int app_update_error_wrong_package = 0x7f0d0014;

        public static int app_update_error_wrong_version = 0x7f0d0015;

        public static int app_update_install = 0x7f0d0016;

        public static int app_update_install_permission_missing = 0x7f0d0017;

        public static int app_update_later = 0x7f0d0018;

        public static int app_update_progress_percent = 0x7f0d0019;

        public static int app_update_progress_title = 0x7f0d001a;

        public static int app_update_silent_install_failed = 0x7f0d001b;

        public static int app_update_skip = 0x7f0d001c;

        public static int app_update_step_downloading = 0x7f0d001d;

        public static int app_update_step_preparing = 0x7f0d001e;

        public static int app_update_step_preparing_installation = 0x7f0d001f;

        public static int app_update_step_verifying = 0x7f0d0020;

        public static int app_update_up_to_date_message = 0x7f0d0021;

        public static int app_update_up_to_date_title = 0x7f0d0022;

        public static int apps_screen_empty = 0x7f0d0023;

        public static int apps_screen_title = 0x7f0d0024;

        public static int camera_add_action = 0x7f0d002e;

        public static int camera_add_button = 0x7f0d002f;

        public static int camera_add_ip_search_action = 0x7f0d0030;

        public static int camera_add_method_title = 0x7f0d0031;

        public static int camera_add_profile_action = 0x7f0d0032;

        public static int camera_add_reolink_uid_action = 0x7f0d0033;

        public static int camera_added_success = 0x7f0d0034;

        public static int camera_already_added = 0x7f0d0035;

        public static int camera_auth_checking = 0x7f0d0036;

        public static int camera_change_input = 0x7f0d0037;

        public static int camera_connection_reolink_uid = 0x7f0d0038;

        public static int camera_credentials_dialog_title = 0x7f0d0039;

        public static int camera_credentials_invalid = 0x7f0d003a;

        public static int camera_credentials_required_error = 0x7f0d003b;

        public static int camera_credentials_required_message = 0x7f0d003c;

        public static int camera_credentials_required_title = 0x7f0d003d;

        public static int camera_default_name = 0x7f0d003e;

        public static int camera_delete_action = 0x7f0d003f;

        public static int camera_delete_all_action = 0x7f0d0040;

        public static int camera_delete_all_confirm = 0x7f0d0041;

        public static int camera_delete_all_dialog_message = 0x7f0d0042;

        public static int camera_delete_all_dialog_title = 0x7f0d0043;

        public static int camera_delete_confirm = 0x7f0d0044;

        public static int camera_delete_dialog_message = 0x7f0d0045;

        public static int camera_delete_dialog_title = 0x7f0d0046;

        public static int camera_edit_action = 0x7f0d0047;

        public static int camera_endpoint_format = 0x7f0d0048;

        public static int camera_error_duplicate = 0x7f0d0049;

        public static int camera_error_invalid_ip = 0x7f0d004a;

        public static int camera_error_invalid_port = 0x7f0d004b;

        public static int camera_error_invalid_url = 0x7f0d004c;

        public static int camera_ip_address = 0x7f0d004d;

        public static int camera_ip_port_section = 0x7f0d004e;

        public static int camera_ip_search_add_selected = 0x7f0d004f;

        public static int camera_ip_search_auth_required = 0x7f0d0050;

        public static int camera_ip_search_button = 0x7f0d0051;

        public static int camera_ip_search_description = 0x7f0d0052;

        public static int camera_ip_search_duplicates_only = 0x7f0d0053;

        public static int camera_ip_search_invalid_credentials = 0x7f0d0054;

        public static int camera_ip_search_invalid_ip = 0x7f0d0055;

        public static int camera_ip_search_ip_label = 0x7f0d0056;

        public static int camera_ip_search_name_label = 0x7f0d0057;

        public static int camera_ip_search_no_profiles = 0x7f0d0058;

        public static int camera_ip_search_not_reachable = 0x7f0d0059;

        public static int camera_ip_search_results_title = 0x7f0d005a;

        public static int camera_ip_search_running = 0x7f0d005b;

        public static int camera_ip_search_searching_button = 0x7f0d005c;

        public static int camera_ip_search_title = 0x7f0d005d;

        public static int camera_ip_search_username_required = 0x7f0d005e;

        public static int camera_list_empty = 0x7f0d005f;

        public static int camera_mainstream = 0x7f0d0060;

        public static int camera_manual_dialog_title = 0x7f0d0061;

        public static int camera_move_action = 0x7f0d0062;

        public static int camera_move_confirm_action = 0x7f0d0063;

        public static int camera_move_dialog_message = 0x7f0d0064;

        public static int camera_move_dialog_title = 0x7f0d0065;

        public static int camera_move_position = 0x7f0d0066;

        public static int camera_name = 0x7f0d0067;

        public static int camera_name_optional = 0x7f0d0068;

        public static int camera_not_selected = 0x7f0d0069;

        public static int camera_or = 0x7f0d006a;

        public static int camera_password = 0x7f0d006b;

        public static int camera_password_hide = 0x7f0d006c;

        public static int camera_password_show = 0x7f0d006d;

        public static int camera_port = 0x7f0d006e;

        public static int camera_prefer_mainstream = 0x7f0d006f;

        public static int camera_preview_unavailable = 0x7f0d0070;

        public static int camera_problem_authentication_required = 0x7f0d0071;

        public static int camera_problem_dialog_title = 0x7f0d0072;

        public static int camera_problem_invalid_credentials = 0x7f0d0073;

        public static int camera_problem_streams_not_found = 0x7f0d0074;

        public static int camera_problem_unreachable = 0x7f0d0075;

        public static int camera_profile_dialog_title = 0x7f0d0076;

        public static int camera_profile_list_empty = 0x7f0d0077;

        public static int camera_profile_none_configured = 0x7f0d0078;

        public static int camera_profile_required = 0x7f0d0079;

        public static int camera_profile_select = 0x7f0d007a;

        public static int camera_protocol_manual = 0x7f0d007b;

        public static int camera_protocol_onvif = 0x7f0d007c;

        public static int camera_protocol_onvif_port = 0x7f0d007d;

        public static int camera_protocol_onvif_rtsp = 0x7f0d007e;

        public static int camera_protocol_onvif_rtsp_ports = 0x7f0d007f;

        public static int camera_protocol_rtsp = 0x7f0d0080;

        public static int camera_protocol_rtsp_port = 0x7f0d0081;

        public static int camera_reolink_connection_checking = 0x7f0d0082;

        public static int camera_reolink_connection_success = 0x7f0d0083;

        public static int camera_reolink_error_credentials = 0x7f0d0084;

        public static int camera_reolink_error_direct = 0x7f0d0085;

        public static int camera_reolink_error_invalid_uid = 0x7f0d0086;

        public static int camera_reolink_error_login = 0x7f0d0087;

        public static int camera_reolink_error_network = 0x7f0d0088;

        public static int camera_reolink_error_not_found = 0x7f0d0089;

        public static int camera_reolink_find_add_action = 0x7f0d008a;

        public static int camera_reolink_status_direct_check =
                0x7f0d008b;

        public static int camera_reolink_status_found = 0x7f0d008c;

        public static int camera_reolink_status_searching = 0x7f0d008d;

        public static int camera_reolink_status_uid_stream = 0x7f0d008e;

        public static int camera_reolink_uid = 0x7f0d008f;

        public static int camera_reolink_uid_dialog_title = 0x7f0d0090;

        public static int camera_repair_action = 0x7f0d0091;

        public static int camera_repair_failed = 0x7f0d0092;

        public static int camera_restricted_disabled = 0x7f0d0093;

        public static int camera_rtsp_setup_message = 0x7f0d0094;

        public static int camera_rtsp_setup_title = 0x7f0d0095;

        public static int camera_save_button = 0x7f0d0096;

        public static int camera_scan_action = 0x7f0d0097;

        public static int camera_scan_main_available = 0x7f0d0098;

        public static int camera_scan_main_missing = 0x7f0d0099;

        public static int camera_scan_sub_available = 0x7f0d009a;

        public static int camera_scan_sub_missing = 0x7f0d009b;

        public static int camera_scanner_failed = 0x7f0d009c;

        public static int camera_scanner_no_results = 0x7f0d009d;

        public static int camera_scanner_progress = 0x7f0d009e;

        public static int camera_scanner_running = 0x7f0d009f;

        public static int camera_scanner_title = 0x7f0d00a0;

        public static int camera_settings_title = 0x7f0d00a1;

        public static int camera_show_name_in_views = 0x7f0d00a2;

        public static int camera_status_offline = 0x7f0d00a3;

        public static int camera_status_online = 0x7f0d00a4;

        public static int camera_status_partial = 0x7f0d00a5;

        public static int camera_stream_status_available = 0x7f0d00a6;

        public static int camera_stream_status_unavailable = 0x7f0d00a7;

        public static int camera_stream_unavailable = 0x7f0d00a8;

        public static int camera_streams_checking = 0x7f0d00a9;

        public static int camera_substream = 0x7f0d00aa;

        public static int camera_tile_position = 0x7f0d00ab;

        public static int camera_url = 0x7f0d00ac;

        public static int camera_username = 0x7f0d00ad;

        public static int camera_warning_dialog_title = 0x7f0d00ae;

        public static int crash_recovery_continue = 0x7f0d00b1;

        public static int crash_recovery_title = 0x7f0d00b2;

        public static int drawer_apps = 0x7f0d00b5;

        public static int drawer_brand_full = 0x7f0d00b6;

        public static int drawer_brand_subtitle = 0x7f0d00b7;

        public static int drawer_brand_title = 0x7f0d00b8;

        public static int drawer_file_manager = 0x7f0d00b9;

        public static int drawer_home = 0x7f0d00ba;

        public static int drawer_license_full = 0x7f0d00bb;

        public static int drawer_license_trial_full = 0x7f0d00bc;

        public static int drawer_license_trial_restricted =
                0x7f0d00bd;

        public static int drawer_settings = 0x7f0d00be;

        public static int file_manager_action_copy = 0x7f0d00f4;

        public static int file_manager_action_delete = 0x7f0d00f5;

        public static int file_manager_action_mark_files = 0x7f0d00f6;

        public static int file_manager_action_move = 0x7f0d00f7;

        public static int file_manager_action_open = 0x7f0d00f8;

        public static int file_manager_action_rename = 0x7f0d00f9;

        public static int file_manager_cancel = 0x7f0d00fa;

        public static int file_manager_cannot_open_file = 0x7f0d00fb;

        public static int file_manager_choose_app = 0x7f0d00fc;

        public static int file_manager_choose_image_viewer =
                0x7f0d00fd;

        public static int file_manager_choose_video_player =
                0x7f0d00fe;

        public static int file_manager_copy_destination_title =
                0x7f0d00ff;

        public static int file_manager_copy_here = 0x7f0d0100;

        public static int file_manager_copy_same_location =
                0x7f0d0101;

        public static int file_manager_delete_failed = 0x7f0d0102;

        public static int file_manager_delete_message = 0x7f0d0103;

        public static int file_manager_delete_now = 0x7f0d0104;

        public static int file_manager_delete_title = 0x7f0d0105;

        public static int file_manager_destination_parent =
                0x7f0d0106;

        public static int file_manager_directory_unavailable =
                0x7f0d0107;

        public static int file_manager_downloads = 0x7f0d0108;

        public static int file_manager_empty_folder = 0x7f0d0109;

        public static int file_manager_external_storage_format =
                0x7f0d010a;

        public static int file_manager_folder_delete_message =
                0x7f0d010b;

        public static int file_manager_folder_delete_title =
                0x7f0d010c;

        public static int file_manager_grant_access = 0x7f0d010d;

        public static int file_manager_grid_view = 0x7f0d010e;

        public static int file_manager_internal_image_viewer =
                0x7f0d010f;

        public static int file_manager_internal_storage =
                0x7f0d0110;

        public static int file_manager_internal_video_player =
                0x7f0d0111;

        public static int file_manager_list_view = 0x7f0d0112;

        public static int file_manager_move_destination_title =
                0x7f0d0113;

        public static int file_manager_move_here = 0x7f0d0114;

        public static int file_manager_move_same_location =
                0x7f0d0115;

        public static int file_manager_name_already_exists =
                0x7f0d0116;

        public static int file_manager_ok = 0x7f0d0117;

        public static int file_manager_open_error_title =
                0x7f0d0118;

        public static int file_manager_open_internal_text_editor =
                0x7f0d0119;

        public static int file_manager_operation_failed =
                0x7f0d011a;

        public static int file_manager_overwrite_confirm =
                0x7f0d011b;

        public static int file_manager_overwrite_message =
                0x7f0d011c;

        public static int file_manager_overwrite_title =
                0x7f0d011d;

        public static int file_manager_path_unavailable =
                0x7f0d011e;

        public static int file_manager_pictures = 0x7f0d011f;

        public static int file_manager_rename_name = 0x7f0d0120;

        public static int file_manager_rename_title = 0x7f0d0121;

        public static int file_manager_selection_conflict_message =
                0x7f0d0122;

        public static int file_manager_selection_conflict_title =
                0x7f0d0123;

        public static int file_manager_selection_copy =
                0x7f0d0124;

        public static int file_manager_selection_count =
                0x7f0d0125;

        public static int file_manager_selection_delete =
                0x7f0d0126;

        public static int file_manager_selection_delete_message =
                0x7f0d0127;

        public static int file_manager_selection_delete_title =
                0x7f0d0128;

        public static int file_manager_selection_exit =
                0x7f0d0129;

        public static int file_manager_selection_into_itself =
                0x7f0d012a;

        public static int file_manager_selection_move =
                0x7f0d012b;

        public static int file_manager_selection_partial_failed =
                0x7f0d012c;

        public static int file_manager_selection_skip = 0x7f0d012d;

        public static int file_manager_storage_access_required =
                0x7f0d012e;

        public static int file_manager_text_open_title =
                0x7f0d012f;

        public static int file_manager_title = 0x7f0d0130;

        public static int file_manager_videos = 0x7f0d0131;

        public static int fullscreen_back_to_home = 0x7f0d0132;

        public static int fullscreen_load_substream = 0x7f0d0133;

        public static int fullscreen_mainstream_load_failed =
                0x7f0d0134;

        public static int fullscreen_stream_failure_help =
                0x7f0d0135;

        public static int fullscreen_stream_loading = 0x7f0d0136;

        public static int fullscreen_substream_load_failed =
                0x7f0d0137;

        public static int fullscreen_switch_to_hd = 0x7f0d0138;

        public static int fullscreen_switch_to_hd_description =
                0x7f0d0139;

        public static int fullscreen_switch_to_sd = 0x7f0d013a;

        public static int fullscreen_switch_to_sd_description =
                0x7f0d013b;

        public static int grid_group_add = 0x7f0d013c;

        public static int grid_group_create_title = 0x7f0d013d;

        public static int grid_group_delete = 0x7f0d013e;

        public static int grid_group_delete_message = 0x7f0d013f;

        public static int grid_group_delete_title = 0x7f0d0140;

        public static int grid_group_dropdown_description =
                0x7f0d0141;

        public static int grid_group_edit = 0x7f0d0142;

        public static int grid_group_name_duplicate = 0x7f0d0143;

        public static int grid_group_name_empty = 0x7f0d0144;

        public static int grid_group_name_label = 0x7f0d0145;

        public static int grid_group_rename_title = 0x7f0d0146;

        public static int grid_group_restricted_notice =
                0x7f0d0147;

        public static int grid_layout_2_large_left_8_small_right =
                0x7f0d0148;

        public static int grid_layout_2_large_top_1_large_bottom_left_4_small_right =
                0x7f0d0149;

        public static int grid_layout_2_large_top_8_small_bottom =
                0x7f0d014a;

        public static int grid_layout_8_small_left_2_large_right =
                0x7f0d014b;

        public static int grid_layout_8_small_top_2_large_bottom =
                0x7f0d014c;

        public static int grid_layout_card_description =
                0x7f0d014d;

        public static int grid_layout_custom_card_description =
                0x7f0d014e;

        public static int grid_layout_format = 0x7f0d014f;

        public static int grid_layout_selected = 0x7f0d0150;

        public static int grid_restricted_full_version_notice =
                0x7f0d0151;

        public static int grid_selection_description = 0x7f0d0152;

        public static int grid_selection_title = 0x7f0d0153;

        public static int internal_image_fit = 0x7f0d0156;

        public static int internal_image_load_error = 0x7f0d0157;

        public static int internal_image_zoom_in = 0x7f0d0158;

        public static int internal_image_zoom_out = 0x7f0d0159;

        public static int internal_media_back = 0x7f0d015a;

        public static int internal_media_next = 0x7f0d015b;

        public static int internal_media_previous = 0x7f0d015c;

        public static int internal_text_editor_content =
                0x7f0d015d;

        public static int internal_text_editor_loading =
                0x7f0d015e;

        public static int internal_text_editor_save =
                0x7f0d015f;

        public static int internal_text_editor_save_failed =
                0x7f0d0160;

        public static int internal_video_empty = 0x7f0d0161;

        public static int internal_video_next = 0x7f0d0162;

        public static int internal_video_pause = 0x7f0d0163;

        public static int internal_video_play = 0x7f0d0164;

        public static int internal_video_playlist = 0x7f0d0165;

        public static int internal_video_previous =
                0x7f0d0166;

        public static int language_dialog_title = 0x7f0d0167;

        public static int language_name_de = 0x7f0d0168;

        public static int language_name_en = 0x7f0d0169;

        public static int language_name_es = 0x7f0d016a;

        public static int language_name_fr = 0x7f0d016b;

        public static int language_name_it = 0x7f0d016c;

        public static int language_name_ru = 0x7f0d016d;

        public static int language_system_default = 0x7f0d016e;

        public static int launcher_already_default_button =
                0x7f0d016f;

        public static int launcher_prompt_message = 0x7f0d0170;

        public static int launcher_prompt_no = 0x7f0d0171;

        public static int launcher_prompt_title = 0x7f0d0172;

        public static int launcher_prompt_yes = 0x7f0d0173;

        public static int launcher_restricted_mode_button =
                0x7f0d0174;

        public static int launcher_set_default_button =
                0x7f0d0175;

        public static int legal_app_version = 0x7f0d0176;

        public static int legal_content_unavailable = 0x7f0d0177;

        public static int legal_gradle_date = 0x7f0d0178;

        public static int legal_imprint_title = 0x7f0d0179;

        public static int legal_information_link = 0x7f0d017a;

        public static int legal_information_title = 0x7f0d017b;

        public static int legal_privacy_title = 0x7f0d017c;

        public static int legal_terms_title = 0x7f0d017d;

        public static int license_check_button = 0x7f0d017e;

        public static int license_device_id = 0x7f0d017f;

        public static int license_full_version_purchased =
                0x7f0d0180;

        public static int license_purchase_button = 0x7f0d0181;

        public static int license_trial_day_plural = 0x7f0d0182;

        public static int license_trial_day_singular = 0x7f0d0183;

        public static int license_trial_hour_plural = 0x7f0d0184;

        public static int license_trial_hour_singular =
                0x7f0d0185;

        public static int license_trial_remaining = 0x7f0d0186;

        public static int license_trial_restricted_message =
                0x7f0d0187;

        public static int license_trial_restricted_title =
                0x7f0d0188;

        public static int license_valid_until = 0x7f0d0189;

        public static int network_bandwidth_format = 0x7f0d01c3;

        public static int network_bandwidth_unavailable =
                0x7f0d01c4;

        public static int page_add = 0x7f0d01c8;

        public static int page_delete = 0x7f0d01c9;

        public static int page_delete_message = 0x7f0d01ca;

        public static int page_delete_title = 0x7f0d01cb;

        public static int page_indicator = 0x7f0d01cc;

        public static int page_next = 0x7f0d01cd;

        public static int page_next_symbol = 0x7f0d01ce;

        public static int page_previous = 0x7f0d01cf;

        public static int page_previous_symbol = 0x7f0d01d0;

        public static int purchase_qr_instruction = 0x7f0d01d1;

        public static int purchase_web_url = 0x7f0d01d2;

        public static int restricted_camera_count_limit_message =
                0x7f0d01d5;

        public static int restricted_camera_count_limit_title =
                0x7f0d01d6;

        public static int restricted_camera_page_limit_message =
                0x7f0d01d7;

        public static int restricted_camera_page_limit_title =
                0x7f0d01d8;

        public static int restricted_file_manager_message =
                0x7f0d01d9;

        public static int restricted_file_manager_title =
                0x7f0d01da;

        public static int restricted_groups_message = 0x7f0d01db;

        public static int restricted_groups_title = 0x7f0d01dc;

        public static int restricted_import_settings_message =
                0x7f0d01dd;

        public static int restricted_import_settings_title =
                0x7f0d01de;

        public static int restricted_launcher_notice_message =
                0x7f0d01df;

        public static int restricted_launcher_notice_title =
                0x7f0d01e0;

        public static int restricted_mode_grid_downgraded_message =
                0x7f0d01e1;

        public static int restricted_mode_notice_message =
                0x7f0d01e2;

        public static int restricted_mode_notice_title =
                0x7f0d01e3;

        public static int server_endpoint_local = 0x7f0d01e5;

        public static int server_endpoint_production =
                0x7f0d01e6;

        public static int server_error_invalid_response =
                0x7f0d01e7;

        public static int server_error_no_response = 0x7f0d01e8;

        public static int server_error_unreachable = 0x7f0d01e9;

        public static int settings_check_for_updates =
                0x7f0d01ea;

        public static int settings_choose_app = 0x7f0d01eb;

        public static int settings_export_settings = 0x7f0d01ec;

        public static int settings_export_success = 0x7f0d01ed;

        public static int settings_export_success_file_name =
                0x7f0d01ee;

        public static int settings_export_success_location =
                0x7f0d01ef;

        public static int settings_export_success_title =
                0x7f0d01f0;

        public static int settings_export_write_failed =
                0x7f0d01f1;

        public static int settings_import_decryption_failed =
                0x7f0d01f2;

        public static int settings_import_info_message =
                0x7f0d01f3;

        public static int settings_import_info_title =
                0x7f0d01f4;

        public static int settings_import_invalid_camera =
                0x7f0d01f5;

        public static int settings_import_invalid_format =
                0x7f0d01f6;

        public static int settings_import_invalid_grid =
                0x7f0d01f7;

        public static int settings_import_invalid_json =
                0x7f0d01f8;

        public static int settings_import_read_failed =
                0x7f0d01f9;

        public static int settings_import_settings = 0x7f0d01fa;

        public static int settings_import_success = 0x7f0d01fb;

        public static int settings_language = 0x7f0d01fc;

        public static int settings_network_settings = 0x7f0d01fd;

        public static int settings_no_matching_app = 0x7f0d01fe;

        public static int settings_open_app_failed = 0x7f0d01ff;

        public static int settings_primary_title = 0x7f0d0200;

        public static int settings_secondary_description =
                0x7f0d0201;

        public static int settings_secondary_title = 0x7f0d0202;

        public static int settings_select_home_grid =
                0x7f0d0203;

        public static int settings_system_info_updates =
                0x7f0d0204;

        public static int settings_system_settings = 0x7f0d0205;

        public static int settings_transfer_file_unavailable =
                0x7f0d0206;

        public static int settings_update_available_action =
                0x7f0d0207;

        public static int startup_animation_loading = 0x7f0d0208;

        public static int startup_check_display = 0x7f0d0209;

        public static int startup_check_installation =
                0x7f0d020a;

        public static int startup_check_license = 0x7f0d020b;

        public static int startup_check_local_storage =
                0x7f0d020c;

        public static int startup_check_saved_state =
                0x7f0d020d;

        public static int startup_check_unavailable =
                0x7f0d020e;

        public static int startup_check_update = 0x7f0d020f;

        public static int startup_check_warning_format =
                0x7f0d0210;

        public static int startup_complete = 0x7f0d0211;

        public static int startup_complete_limited = 0x7f0d0212;

        public static int startup_limited_mode = 0x7f0d0213;

        public static int startup_loading = 0x7f0d0214;

        public static int startup_progress_format = 0x7f0d0215;

        public static int startup_storage_unavailable =
                0x7f0d0216;

        public static int system_info_android_version =
                0x7f0d0219;

        public static int system_info_app_version = 0x7f0d021a;

        public static int system_info_build_date = 0x7f0d021b;

        public static int system_info_cpu_architecture =
                0x7f0d021c;

        public static int system_info_cpu_chip = 0x7f0d021d;

        public static int system_info_cpu_cores = 0x7f0d021e;

        public static int system_info_cpu_frequency_current =
                0x7f0d021f;

        public static int system_info_cpu_frequency_max =
                0x7f0d0220;

        public static int system_info_cpu_frequency_min =
                0x7f0d0221;

        public static int system_info_cpu_usage = 0x7f0d0222;

        public static int system_info_device_name = 0x7f0d0223;

        public static int system_info_manufacturer = 0x7f0d0224;

        public static int system_info_memory_available =
                0x7f0d0225;

        public static int system_info_memory_reported =
                0x7f0d0226;

        public static int system_info_memory_total = 0x7f0d0227;

        public static int system_info_memory_used = 0x7f0d0228;

        public static int system_info_model = 0x7f0d0229;

        public static int system_info_network_ethernet =
                0x7f0d022a;

        public static int system_info_network_ip = 0x7f0d022b;

        public static int system_info_network_link_speed =
                0x7f0d022c;

        public static int system_info_network_none = 0x7f0d022d;

        public static int system_info_network_other = 0x7f0d022e;

        public static int system_info_network_type = 0x7f0d022f;

        public static int system_info_network_usage =
                0x7f0d0230;

        public static int system_info_network_wifi = 0x7f0d0231;

        public static int system_info_section_app = 0x7f0d0232;

        public static int system_info_section_cpu = 0x7f0d0233;

        public static int system_info_section_device =
                0x7f0d0234;

        public static int system_info_section_memory =
                0x7f0d0235;

        public static int system_info_section_network =
                0x7f0d0236;

        public static int system_info_section_storage =
                0x7f0d0237;

        public static int system_info_storage_free =
                0x7f0d0238;

        public static int system_info_storage_total =
                0x7f0d0239;

        public static int system_info_storage_used =
                0x7f0d023a;

        public static int system_info_title = 0x7f0d023b;

        public static int system_info_unavailable = 0x7f0d023c;

        public static int system_network_status_format =
                0x7f0d023d;

        public static int system_network_status_unavailable =
                0x7f0d023e;

        public static int tile_assign_camera = 0x7f0d0241;

        public static int tile_assign_no_cameras = 0x7f0d0242;

        public static int tile_assign_title = 0x7f0d0243;

        public static int tile_assign_used_hint = 0x7f0d0244;

        public static int tile_remove_camera = 0x7f0d0245;

        public static int tile_remove_message = 0x7f0d0246;

        public static int tile_remove_title = 0x7f0d0247;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_IMSecuritySurveillance = 0x7f0e0034;

        public static int Theme_IMSecuritySurveillance_App =
                0x7f0e0035;

        private style() {
        }
    }

    public static final class xml {

        public static int backup_rules = 0x7f100000;

        public static int camera_stream_profiles = 0x7f100001;

        public static int data_extraction_rules = 0x7f100002;

        public static int device_admin = 0x7f100003;

        public static int file_paths = 0x7f100004;

        public static int locales_config = 0x7f100005;

        private xml() {
        }
    }
}
