package com.misarex.tabli;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int enter = 2130771996;
        public static final int exit = 2130771997;
        public static final int pop_enter = 2130772006;
        public static final int pop_exit = 2130772007;

        private anim() {
        }
    }

    public static final class attr {
        public static final int arc_angle = 2130903090;
        public static final int arc_error_color = 2130903091;
        public static final int arc_finished_color = 2130903092;
        public static final int arc_finished_color_end = 2130903093;
        public static final int arc_max = 2130903094;
        public static final int arc_progress = 2130903095;
        public static final int arc_progress_error_color = 2130903096;
        public static final int arc_progress_finished_color = 2130903097;
        public static final int arc_progress_finished_color_end = 2130903098;
        public static final int arc_progress_unfinished_color = 2130903099;
        public static final int arc_stroke_width = 2130903100;
        public static final int arc_suffix_text = 2130903101;
        public static final int arc_suffix_text_size = 2130903102;
        public static final int arc_text_color = 2130903103;
        public static final int arc_text_size = 2130903104;
        public static final int arc_unfinished_color = 2130903105;
        public static final int bottom_nav_background_color = 2130903156;
        public static final int bottom_text = 2130903157;
        public static final int color_bottom_menu_unchecked = 2130903298;
        public static final int color_primary = 2130903299;
        public static final int contact_url = 2130903306;
        public static final int icon_arrow_right = 2130903538;
        public static final int icon_back_button = 2130903539;
        public static final int icon_launcher_background = 2130903540;
        public static final int icon_main_background = 2130903541;
        public static final int icon_settings = 2130903542;
        public static final int icon_tint = 2130903543;
        public static final int icon_top_logo = 2130903544;
        public static final int left_image = 2130903664;
        public static final int linkedin_logo = 2130903671;
        public static final int linkedin_url = 2130903672;
        public static final int logo_with_text = 2130903692;
        public static final int product_catalog_url = 2130903858;
        public static final int separator_color = 2130903891;
        public static final int top_text = 2130904101;
        public static final int user_manual_url = 2130904128;
        public static final int website_url = 2130904141;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int colorAccent = 2131034158;
        public static final int colorPrimary = 2131034159;
        public static final int colorPrimaryDark = 2131034160;
        public static final int gray = 2131034207;
        public static final int opacity_white = 2131034698;
        public static final int red = 2131034707;
        public static final int tab_dark = 2131034720;
        public static final int tab_green = 2131034721;
        public static final int tab_orange = 2131034722;
        public static final int tab_red = 2131034723;
        public static final int transparent = 2131034726;
        public static final int white = 2131034727;

        private color() {
        }
    }

    public static final class dimen {
        public static final int fab_margin = 2131099792;
        public static final int mach_screen_padding = 2131100013;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int battery_charging_cycles = 2131165299;
        public static final int battery_current = 2131165300;
        public static final int battery_full = 2131165301;
        public static final int battery_low = 2131165302;
        public static final int battery_medium = 2131165303;
        public static final int battery_temperature = 2131165304;
        public static final int battery_voltage = 2131165305;
        public static final int bottom_nav_color = 2131165306;
        public static final int ic_arrow_left = 2131165320;
        public static final int ic_arrow_right = 2131165321;
        public static final int ic_circle = 2131165322;
        public static final int ic_launcher_background = 2131165325;
        public static final int ic_link = 2131165326;
        public static final int ic_linkedin_tab = 2131165327;
        public static final int ic_main_background = 2131165331;
        public static final int ic_phone = 2131165336;
        public static final int ic_plus = 2131165337;
        public static final int ic_settings = 2131165338;
        public static final int listview_divider_line_white = 2131165339;
        public static final int logo_inverted = 2131165340;
        public static final int logo_mark = 2131165341;
        public static final int progress = 2131165410;
        public static final int radius_shape_gray = 2131165411;
        public static final int radius_shape_tab = 2131165412;
        public static final int radius_shape_white = 2131165413;
        public static final int misarex_logo = 2131165414;
        public static final int white_radius_border = 2131165418;

        private drawable() {
        }
    }

    public static final class font {
        public static final int roboto_black = 2131230720;
        public static final int roboto_black_italic = 2131230721;
        public static final int roboto_bold = 2131230722;
        public static final int roboto_bold_italic = 2131230723;
        public static final int roboto_italic = 2131230724;
        public static final int roboto_light = 2131230725;
        public static final int roboto_light_italic = 2131230726;
        public static final int roboto_medium = 2131230727;
        public static final int roboto_medium_italic = 2131230728;
        public static final int roboto_regular = 2131230729;
        public static final int roboto_thin = 2131230730;
        public static final int roboto_thin_italic = 2131230731;

        private font() {
        }
    }

    public static final class id {
        public static final int add_battery_fab = 2131296324;
        public static final int arc_progress_circle = 2131296332;
        public static final int arc_progress_image = 2131296333;
        public static final int batteries_listview = 2131296342;
        public static final int battery_capacity_layout = 2131296343;
        public static final int battery_elements_row_1 = 2131296344;
        public static final int battery_elements_row_2 = 2131296345;
        public static final int battery_name = 2131296346;
        public static final int bottom_navigation = 2131296351;
        public static final int bottom_navigation_menu = 2131296352;
        public static final int bottom_text = 2131296353;
        public static final int charging_cycle_layout = 2131296364;
        public static final int close_button = 2131296373;
        public static final int connected_layout = 2131296377;
        public static final int content = 2131296379;
        public static final int current_layout = 2131296386;
        public static final int debug_address_tv = 2131296391;
        public static final int debug_avg_time_empty_tv = 2131296392;
        public static final int debug_avg_time_full_tv = 2131296393;
        public static final int debug_design_capacity_tv = 2131296394;
        public static final int debug_manufacturer_tv = 2131296395;
        public static final int debug_serial_number_tv = 2131296396;
        public static final int dialog_confirm = 2131296408;
        public static final int dialog_no = 2131296409;
        public static final int dialog_title = 2131296410;
        public static final int dialog_yes = 2131296411;
        public static final int find_batteries_button = 2131296443;
        public static final int find_batteries_rl = 2131296444;
        public static final int fragment = 2131296454;
        public static final int icon_arrow_left = 2131296471;
        public static final int icon_settings = 2131296473;
        public static final int icon_top_logo = 2131296474;
        public static final int image = 2131296478;
        public static final int language_listview = 2131296488;
        public static final int layout_contact = 2131296490;
        public static final int layout_developed_by = 2131296491;
        public static final int layout_language = 2131296492;
        public static final int layout_linkedin = 2131296493;
        public static final int layout_website = 2131296494;
        public static final int list_view = 2131296502;
        public static final int ll_back = 2131296503;
        public static final int logo = 2131296504;
        public static final int name = 2131296560;
        public static final int nav_batteries = 2131296561;
        public static final int nav_help = 2131296562;
        public static final int nav_tab = 2131296563;
        public static final int not_found_battery_layout = 2131296575;
        public static final int not_found_battery_tv = 2131296576;
        public static final int progress = 2131296599;
        public static final int progress_view = 2131296602;
        public static final int refresh_button = 2131296606;
        public static final int registered_batteries_rl = 2131296607;
        public static final int relative_layout = 2131296608;
        public static final int remaining_capacity_layout = 2131296609;
        public static final int rl_holder = 2131296615;
        public static final int search_battery_layout = 2131296630;
        public static final int searching_for_battery_tv = 2131296639;
        public static final int separator_1 = 2131296643;
        public static final int separator_2 = 2131296644;
        public static final int separator_3 = 2131296645;
        public static final int temp_layout = 2131296692;
        public static final int text = 2131296693;
        public static final int text_forgot_password = 2131296700;
        public static final int text_input_error_textview = 2131296703;
        public static final int text_select_device = 2131296705;
        public static final int title = 2131296713;
        public static final int toast_layout_root = 2131296716;
        public static final int toolbar = 2131296718;
        public static final int top_text = 2131296721;
        public static final int voltage_layout = 2131296743;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_launcher = 2131492892;
        public static final int activity_main = 2131492893;
        public static final int battery_element = 2131492894;
        public static final int battery_registration_dialog = 2131492895;
        public static final int checked_text_view = 2131492896;
        public static final int circle_progress_view = 2131492897;
        public static final int fragment_batteries = 2131492914;
        public static final int fragment_batteries_control = 2131492915;
        public static final int fragment_help = 2131492916;
        public static final int fragment_language_selection = 2131492917;
        public static final int fragment_settings = 2131492918;
        public static final int fragment_tab = 2131492919;
        public static final int image_text_layout = 2131492920;
        public static final int ok_dialog = 2131492975;
        public static final int toast_layout = 2131492980;
        public static final int yes_no_dialog = 2131492981;

        private layout() {
        }
    }

    public static final class menu {
        public static final int bottom_navigation_menu = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131886107;
        public static final int app_name = 2131886109;
        public static final int back = 2131886111;
        public static final int batteries = 2131886112;
        public static final int battery_capacity = 2131886113;
        public static final int battery_not_found = 2131886114;
        public static final int bluetooth_le_support_needed_for_application = 2131886115;
        public static final int bluetooth_permissions_tab = 2131886116;
        public static final int charging_cycles = 2131886126;
        public static final int close = 2131886128;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131886129;
        public static final int contact_tab = 2131886131;
        public static final int contact_us = 2131886132;
        public static final int current = 2131886133;
        public static final int delete_tab_battery_prompt = 2131886134;
        public static final int developed_by = 2131886135;
        public static final int dismiss = 2131886136;
        public static final int enable = 2131886137;
        public static final int english = 2131886138;
        public static final int error_searching_for_battery_try_again = 2131886141;
        public static final int find_batteries = 2131886145;
        public static final int formatter_ampers = 2131886146;
        public static final int formatter_battery_capacity_ah = 2131886147;
        public static final int formatter_celsius_float = 2131886148;
        public static final int formatter_percent_int = 2131886149;
        public static final int formatter_volts = 2131886150;
        public static final int gcm_defaultSenderId = 2131886151;
        public static final int google_api_key = 2131886152;
        public static final int google_app_id = 2131886153;
        public static final int google_crash_reporting_api_key = 2131886154;
        public static final int google_storage_bucket = 2131886155;
        public static final int help = 2131886156;
        public static final int language = 2131886160;
        public static final int linkedin_tab = 2131886161;
        public static final int location_is_disabled_tab = 2131886162;
        public static final int location_permissions_enable_manually_text_tab = 2131886163;
        public static final int location_permissions_for_tab = 2131886164;
        public static final int location_permissions_request_always_explanation_tab = 2131886165;
        public static final int location_permissions_request_always_explanation_tab_below_q = 2131886166;
        public static final int lost_connection_to_battery = 2131886167;
        public static final int no = 2131886255;
        public static final int no_battery_found_try_again = 2131886256;
        public static final int ok = 2131886257;
        public static final int please_enable_bluetooth = 2131886263;
        public static final int product_catalog = 2131886264;
        public static final int product_catalog_tab = 2131886265;
        public static final int project_id = 2131886266;
        public static final int refresh = 2131886267;
        public static final int remaining_capacity = 2131886268;
        public static final int searching_for_battery_in_progress = 2131886270;
        public static final int searching_for_tab_battery = 2131886271;
        public static final int searching_for_tab_battery_name = 2131886272;
        public static final int select_battery = 2131886273;
        public static final int sensor_with_this_name_already_registered = 2131886274;
        public static final int settings = 2131886275;
        public static final int slovene = 2131886276;
        public static final int tab = 2131886278;
        public static final int temperature = 2131886279;
        public static final int test = 2131886280;
        public static final int user_manual = 2131886281;
        public static final int user_manual_tab = 2131886282;
        public static final int visit_our_linkedin_site = 2131886283;
        public static final int visit_our_website = 2131886284;
        public static final int voltage = 2131886285;
        public static final int website_tab = 2131886286;
        public static final int yes = 2131886287;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme_LauncherActivityStyle = 2131951623;
        public static final int TabTheme = 2131951985;
        public static final int Theme_TABLiIonBatteries_AppBarOverlay = 2131952202;
        public static final int Theme_TABLiIonBatteries_PopupOverlay = 2131952203;
        public static final int fragment_in_scroll_layout = 2131952670;

        private style() {
        }
    }

    public static final class styleable {
        public static final int arc_progress_arc_angle = 0;
        public static final int arc_progress_arc_error_color = 1;
        public static final int arc_progress_arc_finished_color = 2;
        public static final int arc_progress_arc_finished_color_end = 3;
        public static final int arc_progress_arc_max = 4;
        public static final int arc_progress_arc_progress = 5;
        public static final int arc_progress_arc_stroke_width = 6;
        public static final int arc_progress_arc_suffix_text = 7;
        public static final int arc_progress_arc_suffix_text_size = 8;
        public static final int arc_progress_arc_text_color = 9;
        public static final int arc_progress_arc_text_size = 10;
        public static final int arc_progress_arc_unfinished_color = 11;
        public static final int[] arc_progress = {R.attr.arc_angle, R.attr.arc_error_color, R.attr.arc_finished_color, R.attr.arc_finished_color_end, R.attr.arc_max, R.attr.arc_progress, R.attr.arc_stroke_width, R.attr.arc_suffix_text, R.attr.arc_suffix_text_size, R.attr.arc_text_color, R.attr.arc_text_size, R.attr.arc_unfinished_color};
        public static final int image_text_layout_bottom_text = 0;
        public static final int image_text_layout_left_image = 1;
        public static final int image_text_layout_top_text = 2;
        public static final int[] image_text_layout = {R.attr.bottom_text, R.attr.left_image, R.attr.top_text};

        private styleable() {
        }
    }
}
