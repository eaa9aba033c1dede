package com.priviria.streamtv;

/** Application resource IDs. */
public final class R {

    private R() {
    }

    public static final class color {
        public static int accent = 0x7f060019;

        public static int accent_hover = 0x7f06001a;

        public static int accent_pressed = 0x7f06001d;

        public static int accent_selected = 0x7f06001e;

        public static int background_dark = 0x7f060021;

        public static int badge_hls_bg = 0x7f060026;

        public static int badge_hls_text = 0x7f060027;

        public static int badge_https_bg = 0x7f060028;

        public static int badge_https_text = 0x7f060029;

        public static int badge_star = 0x7f06002a;

        public static int badge_torrent_bg = 0x7f06002b;

        public static int badge_torrent_text = 0x7f06002c;

        public static int card_overlay = 0x7f060037;

        public static int casaflix_navy = 0x7f060038;

        public static int channel_number = 0x7f060039;

        public static int color_channel_number = 0x7f06003a;

        public static int disabled_surface = 0x7f06004a;

        public static int disabled_text = 0x7f06004b;

        public static int error_red = 0x7f06004e;

        public static int error_red_dark = 0x7f06004f;

        public static int focus_border = 0x7f060057;

        public static int focus_glow = 0x7f060058;

        public static int live_badge_bg = 0x7f06005d;

        public static int live_badge_text = 0x7f06005e;

        public static int nav_icon_tint = 0x7f06006b;

        public static int nav_text_color = 0x7f06006c;

        public static int playback_progress = 0x7f060070;

        public static int progress_epg_track = 0x7f060079;

        public static int sidebar_category_text = 0x7f060080;

        public static int surface_dark = 0x7f060081;

        public static int surface_dark_card = 0x7f060082;

        public static int surface_dark_elevated = 0x7f060083;

        public static int surface_dark_input = 0x7f060084;

        public static int text_muted = 0x7f06008b;

        public static int text_primary = 0x7f06008c;

        public static int text_secondary = 0x7f06008d;

        public static int transparent = 0x7f060090;

        private color() {
        }
    }

    public static final class dimen {
        public static int card_spacing = 0x7f070051;

        public static int channel_card_height = 0x7f070052;

        public static int channel_card_width = 0x7f070053;

        public static int corner_radius = 0x7f07005b;

        public static int episode_card_height = 0x7f07005e;

        public static int episode_card_width = 0x7f07005f;

        public static int focus_border_width = 0x7f070086;

        public static int nav_rail_width = 0x7f070091;

        public static int poster_height = 0x7f0700a1;

        public static int poster_width = 0x7f0700a2;

        public static int screen_padding = 0x7f0700a3;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int banner_casaflix = 0x7f08004f;

        public static int bg_badge_live = 0x7f080050;

        public static int bg_badge_playable = 0x7f080051;

        public static int bg_badge_torrent = 0x7f080052;

        public static int bg_badge_transport = 0x7f080053;

        public static int bg_badge_warning = 0x7f080054;

        public static int bg_button_selector = 0x7f080055;

        public static int bg_card_selector = 0x7f080056;

        public static int bg_channel_row_selector = 0x7f080057;

        public static int bg_channels_overlay = 0x7f080058;

        public static int bg_chip_live = 0x7f080059;

        public static int bg_chip_selector = 0x7f08005a;

        public static int bg_dialog_danger_pill = 0x7f08005b;

        public static int bg_dialog_panel = 0x7f08005c;

        public static int bg_episode_row = 0x7f08005d;

        public static int bg_episode_time_badge = 0x7f08005e;

        public static int bg_feature_circle = 0x7f08005f;

        public static int bg_feature_outline_pill = 0x7f080060;

        public static int bg_feature_play = 0x7f080061;

        public static int bg_home_feature_bottom = 0x7f080062;

        public static int bg_home_feature_gradient = 0x7f080063;

        public static int bg_input_selector = 0x7f080064;

        public static int bg_key_hint = 0x7f080065;

        public static int bg_live_preview_card = 0x7f080066;

        public static int bg_nav_tab = 0x7f080067;

        public static int bg_next_episode_action = 0x7f080068;

        public static int bg_next_episode_dismiss = 0x7f080069;

        public static int bg_next_episode_panel = 0x7f08006a;

        public static int bg_overlay_panel = 0x7f08006b;

        public static int bg_pill_chip_selector = 0x7f08006c;

        public static int bg_player_btn = 0x7f08006d;

        public static int bg_preview_strip_scrim = 0x7f08006e;

        public static int bg_progress_card_selector = 0x7f08006f;

        public static int bg_progress_thumb_rounded = 0x7f080070;

        public static int bg_scrub_bubble = 0x7f080071;

        public static int bg_season_dropdown = 0x7f080072;

        public static int bg_sidebar_category_selector = 0x7f080073;

        public static int bg_sidebar_collapsed = 0x7f080074;

        public static int bg_sidebar_expanded = 0x7f080075;

        public static int bg_tab_focused = 0x7f080076;

        public static int bg_tab_normal = 0x7f080077;

        public static int bg_tab_selected = 0x7f080078;

        public static int bg_tab_selector = 0x7f080079;

        public static int bg_tune_btn_selector = 0x7f08007a;

        public static int bg_tv_item_focused = 0x7f08007b;

        public static int bg_tv_item_normal = 0x7f08007c;

        public static int bg_tv_item_selector = 0x7f08007d;

        public static int bg_vod_icon = 0x7f08007e;

        public static int bg_vod_primary_play = 0x7f08007f;

        public static int bg_vod_scrim = 0x7f080080;

        public static int bg_voice_meter_fill = 0x7f080081;

        public static int bg_voice_meter_track = 0x7f080082;

        public static int casaflix_home_background = 0x7f08008b;

        public static int ic_audiotrack = 0x7f0800f2;

        public static int ic_check = 0x7f0800f9;

        public static int ic_chevron_down = 0x7f0800fa;

        public static int ic_episodes = 0x7f0800fb;

        public static int ic_forward_10 = 0x7f0800fc;

        public static int ic_fullscreen = 0x7f0800fd;

        public static int ic_launcher_foreground = 0x7f0800fe;

        public static int ic_mic = 0x7f0800ff;

        public static int ic_nav_favorites = 0x7f080100;

        public static int ic_nav_home = 0x7f080101;

        public static int ic_nav_live = 0x7f080102;

        public static int ic_nav_movies = 0x7f080103;

        public static int ic_nav_series = 0x7f080104;

        public static int ic_nav_settings = 0x7f080105;

        public static int ic_next_episode = 0x7f080106;

        public static int ic_pause = 0x7f080107;

        public static int ic_play = 0x7f080108;

        public static int ic_play_arrow = 0x7f080109;

        public static int ic_player_list = 0x7f08010a;

        public static int ic_replay_10 = 0x7f08010b;

        public static int ic_search = 0x7f08010c;

        public static int ic_sources = 0x7f08010d;

        public static int ic_star = 0x7f08010e;

        public static int ic_star_empty = 0x7f08010f;

        public static int ic_star_filled = 0x7f080110;

        public static int ic_subtitles = 0x7f080111;

        public static int placeholder_channel = 0x7f08016b;

        public static int placeholder_poster = 0x7f08016c;

        public static int progress_bar_coral = 0x7f08016d;

        public static int progress_bar_episode = 0x7f08016e;

        public static int progress_epg = 0x7f08016f;

        public static int seekbar_casaflix = 0x7f080170;

        public static int splash_casaflix = 0x7f080171;

        private drawable() {
        }
    }

    public static final class id {
        public static int banner_numeric_tune = 0x7f0a0043;

        public static int banner_series_no_episodes = 0x7f0a0044;

        public static int banner_torrent_notice = 0x7f0a0045;

        public static int bar_episode_progress = 0x7f0a0046;

        public static int bar_progress = 0x7f0a0047;

        public static int btn_close_sources = 0x7f0a004b;

        public static int btn_close_tracks = 0x7f0a004c;

        public static int btn_details_favorite = 0x7f0a004d;

        public static int btn_details_resume = 0x7f0a004e;

        public static int btn_details_retry = 0x7f0a004f;

        public static int btn_details_start_over = 0x7f0a0050;

        public static int btn_details_watch = 0x7f0a0051;

        public static int btn_error_back = 0x7f0a0052;

        public static int btn_error_next_channel = 0x7f0a0053;

        public static int btn_error_retry = 0x7f0a0054;

        public static int btn_error_select_source = 0x7f0a0055;

        public static int btn_exit_confirm = 0x7f0a0056;

        public static int btn_exit_stay = 0x7f0a0057;

        public static int btn_install_addon = 0x7f0a0058;

        public static int btn_live_channels = 0x7f0a0059;

        public static int btn_live_favorite = 0x7f0a005a;

        public static int btn_live_go_live = 0x7f0a005b;

        public static int btn_live_play_pause = 0x7f0a005c;

        public static int btn_live_preview_fullscreen = 0x7f0a005d;

        public static int btn_live_sources = 0x7f0a005e;

        public static int btn_live_tracks = 0x7f0a005f;

        public static int btn_next_episode_cancel = 0x7f0a0060;

        public static int btn_next_episode_play = 0x7f0a0061;

        public static int btn_pref_auto_select = 0x7f0a0062;

        public static int btn_pref_language = 0x7f0a0063;

        public static int btn_pref_max_quality = 0x7f0a0064;

        public static int btn_prefill_bestcine = 0x7f0a0065;

        public static int btn_prefill_cinemeta = 0x7f0a0066;

        public static int btn_prefill_frostview = 0x7f0a0067;

        public static int btn_prefill_top_streaming = 0x7f0a0068;

        public static int btn_remove_addon = 0x7f0a0069;

        public static int btn_season_selector = 0x7f0a006a;

        public static int btn_toggle_addon = 0x7f0a006b;

        public static int btn_update_live_catalog = 0x7f0a006c;

        public static int btn_vod_episodes = 0x7f0a006d;

        public static int btn_vod_forward = 0x7f0a006e;

        public static int btn_vod_load_more = 0x7f0a006f;

        public static int btn_vod_next = 0x7f0a0070;

        public static int btn_vod_play_pause = 0x7f0a0071;

        public static int btn_vod_rewind = 0x7f0a0072;

        public static int btn_vod_search_action = 0x7f0a0073;

        public static int btn_vod_sources = 0x7f0a0074;

        public static int btn_vod_speed = 0x7f0a0075;

        public static int btn_vod_tracks = 0x7f0a0076;

        public static int content_container = 0x7f0a0081;

        public static int edit_addon_url = 0x7f0a0089;

        public static int edit_vod_search = 0x7f0a008c;

        public static int episode_drawer_list = 0x7f0a008f;

        public static int episode_drawer_next = 0x7f0a0090;

        public static int episode_drawer_previous = 0x7f0a0091;

        public static int episode_drawer_season = 0x7f0a0092;

        public static int home_empty = 0x7f0a00d1;

        public static int home_feature_description = 0x7f0a00d2;

        public static int home_feature_details = 0x7f0a00d3;

        public static int home_feature_favorite = 0x7f0a00d4;

        public static int home_feature_image = 0x7f0a00d5;

        public static int home_feature_logo = 0x7f0a00d6;

        public static int home_feature_play = 0x7f0a00d7;

        public static int home_feature_rating = 0x7f0a00d8;

        public static int home_feature_title = 0x7f0a00d9;

        public static int home_new = 0x7f0a00da;

        public static int home_new_empty = 0x7f0a00db;

        public static int home_progress = 0x7f0a00dc;

        public static int home_progress_empty = 0x7f0a00dd;

        public static int home_suggestions = 0x7f0a00de;

        public static int home_top_rows = 0x7f0a00df;

        public static int icon_tab_addons = 0x7f0a00e3;

        public static int icon_tab_favorites = 0x7f0a00e4;

        public static int icon_tab_home = 0x7f0a00e5;

        public static int icon_tab_live = 0x7f0a00e6;

        public static int icon_tab_movies = 0x7f0a00e7;

        public static int icon_tab_series = 0x7f0a00e8;

        public static int image_buffering_channel_logo = 0x7f0a00eb;

        public static int img_catalog_poster = 0x7f0a00ec;

        public static int img_channel_favorite = 0x7f0a00ed;

        public static int img_channel_logo = 0x7f0a00ee;

        public static int img_details_backdrop = 0x7f0a00ef;

        public static int img_details_logo = 0x7f0a00f0;

        public static int img_episode_thumb = 0x7f0a00f1;

        public static int img_home_background = 0x7f0a00f2;

        public static int img_preview_strip_logo = 0x7f0a00f3;

        public static int img_progress_thumb = 0x7f0a00f4;

        public static int iv_channel_favorite = 0x7f0a00f9;

        public static int iv_channel_logo = 0x7f0a00fa;

        public static int iv_live_channel_logo = 0x7f0a00fb;

        public static int iv_next_episode = 0x7f0a00fc;

        public static int iv_scrub_thumbnail = 0x7f0a00fd;

        public static int iv_track_selected = 0x7f0a00fe;

        public static int iv_vod_poster = 0x7f0a00ff;

        public static int label_tab_addons = 0x7f0a0100;

        public static int label_tab_favorites = 0x7f0a0101;

        public static int label_tab_home = 0x7f0a0102;

        public static int label_tab_live = 0x7f0a0103;

        public static int label_tab_movies = 0x7f0a0104;

        public static int label_tab_series = 0x7f0a0105;

        public static int layout_auto_source_progress = 0x7f0a0106;

        public static int layout_channels_body = 0x7f0a0107;

        public static int layout_details_error = 0x7f0a0108;

        public static int layout_details_info = 0x7f0a0109;

        public static int layout_details_related = 0x7f0a010a;

        public static int layout_details_resume_group = 0x7f0a010b;

        public static int layout_live_epg = 0x7f0a010c;

        public static int layout_live_left_panel = 0x7f0a010d;

        public static int layout_live_next = 0x7f0a010e;

        public static int layout_live_preview_container = 0x7f0a010f;

        public static int layout_live_right_panel = 0x7f0a0110;

        public static int layout_live_seek = 0x7f0a0111;

        public static int layout_next_episode = 0x7f0a0112;

        public static int layout_preview_bottom_strip = 0x7f0a0113;

        public static int layout_scrub_preview = 0x7f0a0114;

        public static int layout_season_options = 0x7f0a0115;

        public static int layout_seasons_episodes_container = 0x7f0a0116;

        public static int layout_series_content = 0x7f0a0117;

        public static int layout_vod_search = 0x7f0a0118;

        public static int layout_voice_status = 0x7f0a0119;

        public static int overlay_channels_container = 0x7f0a012d;

        public static int overlay_error_container = 0x7f0a012e;

        public static int overlay_live_controller = 0x7f0a012f;

        public static int overlay_sources_container = 0x7f0a0130;

        public static int overlay_tracks_container = 0x7f0a0131;

        public static int overlay_vod_controller = 0x7f0a0132;

        public static int panel_diagnostics = 0x7f0a0133;

        public static int player_episode_description = 0x7f0a0135;

        public static int player_episode_image = 0x7f0a0136;

        public static int player_episode_release = 0x7f0a0137;

        public static int player_episode_title = 0x7f0a0138;

        public static int player_root = 0x7f0a0139;

        public static int player_splash_opening = 0x7f0a013a;

        public static int player_view = 0x7f0a013b;

        public static int player_view_live_preview = 0x7f0a013c;

        public static int progress_addon_validation = 0x7f0a013e;

        public static int progress_buffering = 0x7f0a013f;

        public static int progress_channels = 0x7f0a0140;

        public static int progress_details = 0x7f0a0142;

        public static int progress_details_resume = 0x7f0a0143;

        public static int progress_live = 0x7f0a0145;

        public static int progress_live_catalog_update = 0x7f0a0146;

        public static int progress_live_epg = 0x7f0a0147;

        public static int progress_live_preview = 0x7f0a0148;

        public static int progress_sources = 0x7f0a0149;

        public static int progress_vod = 0x7f0a014a;

        public static int recycler_details_related = 0x7f0a014c;

        public static int recycler_episodes = 0x7f0a014d;

        public static int recycler_fav_channels = 0x7f0a014e;

        public static int recycler_fav_progress = 0x7f0a014f;

        public static int recycler_fav_vod = 0x7f0a0150;

        public static int recycler_installed_addons = 0x7f0a0151;

        public static int recycler_live_channels = 0x7f0a0152;

        public static int recycler_sources = 0x7f0a0153;

        public static int recycler_vod_catalogs = 0x7f0a0154;

        public static int recycler_vod_genres = 0x7f0a0155;

        public static int recycler_vod_items = 0x7f0a0156;

        public static int recycler_voice_results = 0x7f0a0157;

        public static int row_details_awards = 0x7f0a015b;

        public static int row_details_cast = 0x7f0a015c;

        public static int row_details_country = 0x7f0a015d;

        public static int row_details_director = 0x7f0a015e;

        public static int rv_audio_tracks = 0x7f0a015f;

        public static int rv_categories = 0x7f0a0160;

        public static int rv_channels = 0x7f0a0161;

        public static int rv_sources = 0x7f0a0162;

        public static int rv_subtitle_tracks = 0x7f0a0163;

        public static int sb_live_seek = 0x7f0a0164;

        public static int sb_vod_progress = 0x7f0a0165;

        public static int scroll_details = 0x7f0a016a;

        public static int scroll_season_options = 0x7f0a016b;

        public static int section_fav_channels = 0x7f0a0176;

        public static int section_fav_vod = 0x7f0a0177;

        public static int section_progress = 0x7f0a0178;

        public static int sidebar_container = 0x7f0a017e;

        public static int sidebar_header = 0x7f0a017f;

        public static int sidebar_logo = 0x7f0a0180;

        public static int sidebar_title = 0x7f0a0181;

        public static int tab_addons = 0x7f0a018f;

        public static int tab_favorites = 0x7f0a0190;

        public static int tab_home = 0x7f0a0191;

        public static int tab_live = 0x7f0a0192;

        public static int tab_movies = 0x7f0a0193;

        public static int tab_series = 0x7f0a0194;

        public static int text_addon_desc = 0x7f0a01a6;

        public static int text_addon_name = 0x7f0a01a7;

        public static int text_addon_status = 0x7f0a01a8;

        public static int text_addon_status_badge = 0x7f0a01a9;

        public static int text_addon_url = 0x7f0a01aa;

        public static int text_addon_version = 0x7f0a01ab;

        public static int text_auto_source_status = 0x7f0a01ac;

        public static int text_catalog_rating = 0x7f0a01ad;

        public static int text_catalog_release = 0x7f0a01ae;

        public static int text_catalog_title = 0x7f0a01af;

        public static int text_channel_category = 0x7f0a01b0;

        public static int text_channel_live = 0x7f0a01b1;

        public static int text_channel_name = 0x7f0a01b2;

        public static int text_channel_number = 0x7f0a01b3;

        public static int text_chip_label = 0x7f0a01b4;

        public static int text_details_awards = 0x7f0a01b5;

        public static int text_details_cast = 0x7f0a01b6;

        public static int text_details_country = 0x7f0a01b7;

        public static int text_details_director = 0x7f0a01b8;

        public static int text_details_dot_runtime = 0x7f0a01b9;

        public static int text_details_dot_year = 0x7f0a01ba;

        public static int text_details_error = 0x7f0a01bb;

        public static int text_details_genres = 0x7f0a01bc;

        public static int text_details_rating = 0x7f0a01bd;

        public static int text_details_runtime = 0x7f0a01be;

        public static int text_details_synopsis = 0x7f0a01bf;

        public static int text_details_title = 0x7f0a01c0;

        public static int text_details_year = 0x7f0a01c1;

        public static int text_episode_count = 0x7f0a01c2;

        public static int text_episode_description = 0x7f0a01c3;

        public static int text_episode_release = 0x7f0a01c4;

        public static int text_episode_time = 0x7f0a01c5;

        public static int text_episode_title = 0x7f0a01c6;

        public static int text_fav_empty = 0x7f0a01c7;

        public static int text_live_catalog_update_status = 0x7f0a01c8;

        public static int text_live_empty = 0x7f0a01c9;

        public static int text_live_preview_error = 0x7f0a01ca;

        public static int text_no_addons = 0x7f0a01cb;

        public static int text_preview_strip_live = 0x7f0a01cc;

        public static int text_preview_strip_name = 0x7f0a01cd;

        public static int text_preview_strip_now = 0x7f0a01ce;

        public static int text_progress_subtitle = 0x7f0a01cf;

        public static int text_progress_time = 0x7f0a01d0;

        public static int text_progress_title = 0x7f0a01d1;

        public static int text_season_picker_title = 0x7f0a01d2;

        public static int text_source_desc = 0x7f0a01d3;

        public static int text_source_name = 0x7f0a01d4;

        public static int text_source_transport = 0x7f0a01d5;

        public static int text_source_warning = 0x7f0a01d6;

        public static int text_sources_empty = 0x7f0a01d7;

        public static int text_sources_title = 0x7f0a01d8;

        public static int text_vod_empty = 0x7f0a01d9;

        public static int text_vod_title = 0x7f0a01da;

        public static int text_voice_close = 0x7f0a01db;

        public static int text_voice_detail = 0x7f0a01dc;

        public static int text_voice_results_label = 0x7f0a01dd;

        public static int text_voice_status = 0x7f0a01de;

        public static int tv_category_name = 0x7f0a01e6;

        public static int tv_channel_name = 0x7f0a01e7;

        public static int tv_channel_number = 0x7f0a01e8;

        public static int tv_channels_empty = 0x7f0a01e9;

        public static int tv_channels_hint = 0x7f0a01ea;

        public static int tv_diag_clock = 0x7f0a01eb;

        public static int tv_diag_codec = 0x7f0a01ec;

        public static int tv_diag_dropped = 0x7f0a01ed;

        public static int tv_diag_resolution = 0x7f0a01ee;

        public static int tv_diag_source = 0x7f0a01ef;

        public static int tv_diag_speed = 0x7f0a01f0;

        public static int tv_error_message = 0x7f0a01f1;

        public static int tv_error_title = 0x7f0a01f2;

        public static int tv_live_channel_name = 0x7f0a01f3;

        public static int tv_live_channel_number = 0x7f0a01f4;

        public static int tv_live_date_time = 0x7f0a01f5;

        public static int tv_live_hints = 0x7f0a01f6;

        public static int tv_live_next_label = 0x7f0a01f7;

        public static int tv_live_next_time = 0x7f0a01f8;

        public static int tv_live_next_title = 0x7f0a01f9;

        public static int tv_live_now_label = 0x7f0a01fa;

        public static int tv_live_now_times = 0x7f0a01fb;

        public static int tv_live_now_title = 0x7f0a01fc;

        public static int tv_live_seek_offset = 0x7f0a01fd;

        public static int tv_next_episode_countdown = 0x7f0a01fe;

        public static int tv_next_episode_subtitle = 0x7f0a01ff;

        public static int tv_next_episode_title = 0x7f0a0200;

        public static int tv_now_playing_badge = 0x7f0a0201;

        public static int tv_scrub_time = 0x7f0a0202;

        public static int tv_scrub_unavailable = 0x7f0a0203;

        public static int tv_source_description = 0x7f0a0204;

        public static int tv_source_name = 0x7f0a0205;

        public static int tv_source_preferred = 0x7f0a0206;

        public static int tv_source_transport = 0x7f0a0207;

        public static int tv_source_warning = 0x7f0a0208;

        public static int tv_sources_subtitle = 0x7f0a0209;

        public static int tv_sources_title = 0x7f0a020a;

        public static int tv_track_name = 0x7f0a020b;

        public static int tv_vod_duration = 0x7f0a020c;

        public static int tv_vod_hints = 0x7f0a020d;

        public static int tv_vod_position = 0x7f0a020e;

        public static int tv_vod_subtitle = 0x7f0a020f;

        public static int tv_vod_title = 0x7f0a0210;

        public static int view_addons = 0x7f0a0216;

        public static int view_favorites = 0x7f0a0217;

        public static int view_home = 0x7f0a0218;

        public static int view_live = 0x7f0a0219;

        public static int view_playback_prefs = 0x7f0a021a;

        public static int view_vod = 0x7f0a021f;

        public static int view_voice_level = 0x7f0a0220;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_home = 0x7f0d001c;

        public static int activity_player = 0x7f0d001d;

        public static int activity_splash = 0x7f0d001e;

        public static int activity_vod_details = 0x7f0d001f;

        public static int activity_voice_search = 0x7f0d0020;

        public static int dialog_exit_app = 0x7f0d0022;

        public static int dialog_player_episodes = 0x7f0d0023;

        public static int dialog_season_picker = 0x7f0d0024;

        public static int dialog_source_chooser = 0x7f0d0025;

        public static int include_player_diagnostics = 0x7f0d0032;

        public static int include_player_live_bar = 0x7f0d0033;

        public static int include_player_next_episode = 0x7f0d0034;

        public static int include_player_vod_bar = 0x7f0d0035;

        public static int include_tab_addons = 0x7f0d0036;

        public static int include_tab_favorites = 0x7f0d0037;

        public static int include_tab_home = 0x7f0d0038;

        public static int include_tab_live = 0x7f0d0039;

        public static int include_tab_vod = 0x7f0d003a;

        public static int item_addon_card = 0x7f0d003b;

        public static int item_catalog_card = 0x7f0d003c;

        public static int item_category_side = 0x7f0d003d;

        public static int item_category_tab = 0x7f0d003e;

        public static int item_channel_card = 0x7f0d003f;

        public static int item_channel_overlay = 0x7f0d0040;

        public static int item_channel_row = 0x7f0d0041;

        public static int item_episode_card = 0x7f0d0042;

        public static int item_filter_chip = 0x7f0d0043;

        public static int item_home_feature = 0x7f0d0044;

        public static int item_player_episode = 0x7f0d0045;

        public static int item_player_season = 0x7f0d0046;

        public static int item_progress_card = 0x7f0d0047;

        public static int item_source_picker = 0x7f0d0048;

        public static int item_stream_source = 0x7f0d0049;

        public static int item_track_picker = 0x7f0d004a;

        public static int view_playback_prefs = 0x7f0d0067;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int episode_count = 0x7f0f0000;

        public static int voice_results_count = 0x7f0f0003;

        private plurals() {
        }
    }

    public static final class raw {
        public static int casaflix_opening = 0x7f100000;

        private raw() {
        }
    }

    public static final class string {
        public static int add_addon_title = 0x7f11001b;

        public static int addon_disabled = 0x7f11001c;

        public static int addon_enabled = 0x7f11001d;

        public static int addons_title = 0x7f11001e;

        public static int all_categories = 0x7f11001f;

        public static int app_name = 0x7f110021;

        public static int cinemeta_manifest_url = 0x7f110029;

        public static int close = 0x7f11002a;

        public static int continue_watching = 0x7f11003d;

        public static int details_awards = 0x7f11003f;

        public static int details_cast = 0x7f110040;

        public static int details_country = 0x7f110041;

        public static int details_director = 0x7f110042;

        public static int details_fav_add = 0x7f110043;

        public static int details_fav_remove = 0x7f110044;

        public static int details_play_episode = 0x7f110045;

        public static int details_play_season_episode = 0x7f110046;

        public static int details_rating = 0x7f110047;

        public static int details_related_title = 0x7f110048;

        public static int details_resume_episode = 0x7f110049;

        public static int details_resume_movie = 0x7f11004a;

        public static int details_resume_season_episode = 0x7f11004b;

        public static int details_watch_now = 0x7f11004c;

        public static int episode_available_on = 0x7f11004d;

        public static int error_occurred = 0x7f11005f;

        public static int exit_app_confirm = 0x7f110060;

        public static int exit_app_message = 0x7f110061;

        public static int exit_app_stay = 0x7f110062;

        public static int exit_app_title = 0x7f110063;

        public static int favorite_channels = 0x7f110098;

        public static int favorite_vod = 0x7f110099;

        public static int frostview_manifest_url = 0x7f11009a;

        public static int install_addon_button = 0x7f11009b;

        public static int load_more = 0x7f11009c;

        public static int loading_sources = 0x7f11009d;

        public static int manifest_install_error = 0x7f11009e;

        public static int manifest_install_success = 0x7f11009f;

        public static int manifest_url_hint = 0x7f1100a0;

        public static int nav_addons = 0x7f1100a7;

        public static int nav_favorites = 0x7f1100a8;

        public static int nav_home = 0x7f1100a9;

        public static int nav_live = 0x7f1100aa;

        public static int nav_movies = 0x7f1100ab;

        public static int nav_series = 0x7f1100ac;

        public static int no_addons_installed = 0x7f1100ad;

        public static int no_channels_found = 0x7f1100ae;

        public static int no_favorites_found = 0x7f1100af;

        public static int no_items_found = 0x7f1100b0;

        public static int no_sources_found = 0x7f1100b1;

        public static int playable_badge = 0x7f1100b2;

        public static int prefill_bestcine_button = 0x7f1100b3;

        public static int prefill_cinemeta_button = 0x7f1100b4;

        public static int prefill_frostview_button = 0x7f1100b5;

        public static int prefill_top_streaming_button = 0x7f1100b6;

        public static int remove_addon = 0x7f1100b7;

        public static int retry = 0x7f1100b8;

        public static int search_action = 0x7f1100b9;

        public static int search_hint = 0x7f1100ba;

        public static int season_picker_title = 0x7f1100bc;

        public static int season_selector = 0x7f1100bd;

        public static int select_source = 0x7f1100be;

        public static int series_no_episodes_notice = 0x7f1100bf;

        public static int series_no_episodes_title = 0x7f1100c0;

        public static int sources_title = 0x7f1100c1;

        public static int synopsis_title = 0x7f1100c3;

        public static int top_streaming_manifest_url = 0x7f1100c4;

        public static int torrent_badge = 0x7f1100c5;

        public static int torrent_warning_body = 0x7f1100c6;

        public static int torrent_warning_title = 0x7f1100c7;

        public static int tune_last_channel = 0x7f1100c8;

        public static int validating_manifest = 0x7f1100c9;

        public static int voice_cancel = 0x7f1100ca;

        public static int voice_hint = 0x7f1100cb;

        public static int voice_hint_short = 0x7f1100cc;

        public static int voice_listening = 0x7f1100cd;

        public static int voice_mic_denied = 0x7f1100ce;

        public static int voice_mic_denied_detail = 0x7f1100cf;

        public static int voice_no_key_detail = 0x7f1100d0;

        public static int voice_no_key_title = 0x7f1100d1;

        public static int voice_no_results = 0x7f1100d2;

        public static int voice_nothing_heard = 0x7f1100d3;

        public static int voice_results_title = 0x7f1100d4;

        public static int voice_retry_hint = 0x7f1100d5;

        public static int voice_searching = 0x7f1100d6;

        public static int voice_stt_failed = 0x7f1100d7;

        public static int voice_title = 0x7f1100d8;

        public static int voice_transcribing = 0x7f1100d9;

        public static int watch = 0x7f1100da;

        public static int watch_from_start = 0x7f1100db;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_StreamTV = 0x7f12012f;

        public static int Theme_StreamTV_Dialog = 0x7f120130;

        public static int Theme_StreamTV_Player = 0x7f120131;

        public static int Theme_StreamTV_Splash = 0x7f120132;

        private style() {
        }
    }
}
