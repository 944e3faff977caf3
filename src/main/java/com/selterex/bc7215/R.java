package com.selterex.bc7215;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int grey = 2131034206;
        public static int purple = 2131034873;
        public static int white = 2131034888;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int rounded_green_background = 2131165412;
        public static int rounded_red_background = 2131165413;

        private drawable() {}
    }

    public static final class id {
        public static int ac_buttons = 2131230734;
        public static int brandName = 2131230819;
        public static int btn_cnvt_data = 2131230820;
        public static int button = 2131230821;
        public static int button3 = 2131230822;
        public static int button4 = 2131230823;
        public static int button_complex_switch = 2131230825;
        public static int button_init = 2131230826;
        public static int button_load_format = 2131230827;
        public static int button_mode_switch = 2131230828;
        public static int button_read_busy = 2131230829;
        public static int button_read_mod = 2131230830;
        public static int button_send_data = 2131230831;
        public static int edit_text_bitlen = 2131230905;
        public static int edit_text_data = 2131230906;
        public static int edit_text_format = 2131230907;
        public static int myTextView = 2131231037;
        public static int progressBar = 2131231091;
        public static int scroll_view = 2131231114;
        public static int sep_view1 = 2131231129;
        public static int sep_view2 = 2131231130;
        public static int sep_view3 = 2131231131;
        public static int sep_view4 = 2131231132;
        public static int spinner_appliance_type = 2131231150;
        public static int spinner_brand_list = 2131231151;
        public static int spinner_key_list = 2131231152;
        public static int spinner_remote_list = 2131231153;
        public static int switch1 = 2131231175;
        public static int textView = 2131231197;
        public static int textView2 = 2131231198;
        public static int textView3 = 2131231199;
        public static int textView4 = 2131231200;
        public static int textView5 = 2131231201;
        public static int textView6 = 2131231202;
        public static int textView7 = 2131231203;
        public static int textView8 = 2131231204;
        public static int text_view_status = 2131231208;
        public static int text_view_title1 = 2131231209;
        public static int text_view_title2 = 2131231210;
        public static int text_view_title3 = 2131231211;
        public static int text_view_title4 = 2131231212;
        public static int text_view_title5 = 2131231213;
        public static int text_view_title6 = 2131231214;
        public static int text_view_title7 = 2131231215;
        public static int viewPager = 2131231247;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int fragment_first_tab = 2131427373;
        public static int fragment_second_tab = 2131427374;
        public static int item_brand = 2131427377;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int KeyType_Custom = 2131689472;
        public static int KeyType_Favorites = 2131689473;
        public static int KeyType_Numbers = 2131689474;
        public static int KeyType_air_aid_hot = 2131689475;
        public static int KeyType_air_anion = 2131689476;
        public static int KeyType_air_comfort = 2131689477;
        public static int KeyType_air_flash_air = 2131689478;
        public static int KeyType_air_light = 2131689479;
        public static int KeyType_air_power_saving = 2131689480;
        public static int KeyType_air_quick_cool = 2131689481;
        public static int KeyType_air_quick_hot = 2131689482;
        public static int KeyType_air_sleep = 2131689483;
        public static int KeyType_air_super = 2131689484;
        public static int KeyType_air_temp_display = 2131689485;
        public static int KeyType_air_time = 2131689486;
        public static int KeyType_air_wet = 2131689487;
        public static int KeyType_air_wind_direct = 2131689488;
        public static int KeyType_auto = 2131689489;
        public static int KeyType_back = 2131689490;
        public static int KeyType_base_oval = 2131689491;
        public static int KeyType_base_oval_blue = 2131689492;
        public static int KeyType_base_oval_cyan = 2131689493;
        public static int KeyType_base_oval_green = 2131689494;
        public static int KeyType_base_oval_orange = 2131689495;
        public static int KeyType_base_oval_purple = 2131689496;
        public static int KeyType_base_oval_red = 2131689497;
        public static int KeyType_base_oval_yellow = 2131689498;
        public static int KeyType_base_round = 2131689499;
        public static int KeyType_base_square = 2131689500;
        public static int KeyType_bottom = 2131689501;
        public static int KeyType_brightness = 2131689502;
        public static int KeyType_channel_down = 2131689503;
        public static int KeyType_channel_up = 2131689504;
        public static int KeyType_confirm = 2131689505;
        public static int KeyType_continue_down = 2131689506;
        public static int KeyType_continue_left = 2131689507;
        public static int KeyType_continue_right = 2131689508;
        public static int KeyType_continue_up = 2131689509;
        public static int KeyType_cool_wind = 2131689510;
        public static int KeyType_custom_key = 2131689511;
        public static int KeyType_d_zoom_down = 2131689512;
        public static int KeyType_d_zoom_up = 2131689513;
        public static int KeyType_digital = 2131689514;
        public static int KeyType_dual_screen = 2131689515;
        public static int KeyType_eight = 2131689516;
        public static int KeyType_five = 2131689517;
        public static int KeyType_forward = 2131689518;
        public static int KeyType_four = 2131689519;
        public static int KeyType_freeze = 2131689520;
        public static int KeyType_head_swing = 2131689521;
        public static int KeyType_home = 2131689522;
        public static int KeyType_information = 2131689523;
        public static int KeyType_information_short = 2131689524;
        public static int KeyType_keep_middle_warn = 2131689525;
        public static int KeyType_language = 2131689526;
        public static int KeyType_look_back = 2131689527;
        public static int KeyType_memorykey = 2131689528;
        public static int KeyType_memorykey_one = 2131689529;
        public static int KeyType_memorykey_two = 2131689530;
        public static int KeyType_menu = 2131689531;
        public static int KeyType_menu_down = 2131689532;
        public static int KeyType_menu_exit = 2131689533;
        public static int KeyType_menu_left = 2131689534;
        public static int KeyType_menu_ok = 2131689535;
        public static int KeyType_menu_right = 2131689536;
        public static int KeyType_menu_up = 2131689537;
        public static int KeyType_mode = 2131689538;
        public static int KeyType_mute = 2131689539;
        public static int KeyType_next = 2131689540;
        public static int KeyType_nine = 2131689541;
        public static int KeyType_one = 2131689542;
        public static int KeyType_open = 2131689543;
        public static int KeyType_order_bath = 2131689544;
        public static int KeyType_other = 2131689545;
        public static int KeyType_pause = 2131689546;
        public static int KeyType_pc = 2131689547;
        public static int KeyType_pjt_signal = 2131689548;
        public static int KeyType_popmenu = 2131689549;
        public static int KeyType_power = 2131689550;
        public static int KeyType_power_second = 2131689551;
        public static int KeyType_previous = 2131689552;
        public static int KeyType_reset = 2131689553;
        public static int KeyType_rewind = 2131689554;
        public static int KeyType_screen = 2131689555;
        public static int KeyType_setting = 2131689556;
        public static int KeyType_seven = 2131689557;
        public static int KeyType_shutter_one = 2131689558;
        public static int KeyType_shutter_two = 2131689559;
        public static int KeyType_signal = 2131689560;
        public static int KeyType_six = 2131689561;
        public static int KeyType_sound_channel = 2131689562;
        public static int KeyType_standard = 2131689563;
        public static int KeyType_step_slow = 2131689564;
        public static int KeyType_stop = 2131689565;
        public static int KeyType_subtitles = 2131689566;
        public static int KeyType_temp_down = 2131689567;
        public static int KeyType_temp_up = 2131689568;
        public static int KeyType_ten_plus = 2131689569;
        public static int KeyType_three = 2131689570;
        public static int KeyType_title = 2131689571;
        public static int KeyType_top = 2131689572;
        public static int KeyType_two = 2131689573;
        public static int KeyType_video = 2131689574;
        public static int KeyType_vol_down = 2131689575;
        public static int KeyType_vol_up = 2131689576;
        public static int KeyType_wind_amount = 2131689577;
        public static int KeyType_wind_class = 2131689578;
        public static int KeyType_wind_horizontal = 2131689579;
        public static int KeyType_wind_velocity = 2131689580;
        public static int KeyType_wind_vertical = 2131689581;
        public static int KeyType_zero = 2131689582;
        public static int MachineType_air_cleaner = 2131689583;
        public static int MachineType_air_conditioner = 2131689584;
        public static int MachineType_amplifier = 2131689585;
        public static int MachineType_camera = 2131689586;
        public static int MachineType_curtain = 2131689587;
        public static int MachineType_drying_rack = 2131689588;
        public static int MachineType_electric_heater = 2131689589;
        public static int MachineType_fan = 2131689590;
        public static int MachineType_foot_bath = 2131689591;
        public static int MachineType_humidifier = 2131689592;
        public static int MachineType_ir_switch = 2131689593;
        public static int MachineType_ottbox = 2131689594;
        public static int MachineType_projector = 2131689595;
        public static int MachineType_robot_cleaner = 2131689596;
        public static int MachineType_smart_toilet = 2131689597;
        public static int MachineType_stb = 2131689598;
        public static int MachineType_tv = 2131689599;
        public static int MachineType_water_heater = 2131689600;
        public static int ac_fan = 2131689628;
        public static int ac_mode = 2131689629;
        public static int ac_temp = 2131689630;
        public static int act_load_fmt = 2131689631;
        public static int act_send_ir = 2131689632;
        public static int actions = 2131689633;
        public static int already_latest = 2131689634;
        public static int app_name = 2131689636;
        public static int appliance_brand = 2131689638;
        public static int appliance_key = 2131689639;
        public static int appliance_model = 2131689640;
        public static int appliance_type = 2131689641;
        public static int bytes_in_total = 2131689648;
        public static int cmd_complete = 2131689660;
        public static int conn_disconn = 2131689661;
        public static int conn_disconnected = 2131689662;
        public static int conn_err = 2131689663;
        public static int conn_failed_open = 2131689664;
        public static int conn_failed_plug_first = 2131689665;
        public static int conn_success = 2131689666;
        public static int controls = 2131689667;
        public static int conv_result = 2131689668;
        public static int conv_to_7215 = 2131689669;
        public static int dat_bitlen = 2131689670;
        public static int dat_data = 2131689671;
        public static int dat_format = 2131689672;
        public static int download_later = 2131689673;
        public static int download_now = 2131689674;
        public static int err_format_len = 2131689675;
        public static int err_ug_info = 2131689676;
        public static int exit_message = 2131689679;
        public static int fail_load_brand = 2131689683;
        public static int format_empty = 2131689684;
        public static int full_remote_loaded = 2131689685;
        public static int http_err = 2131689687;
        public static int invalid_bitlen = 2131689689;
        public static int invalid_hex = 2131689690;
        public static int ir_library = 2131689691;
        public static int ir_wave_data = 2131689692;
        public static int latest_ver = 2131689694;
        public static int load_format = 2131689695;
        public static int mode_auto = 2131689734;
        public static int mode_cool = 2131689735;
        public static int mode_dry = 2131689736;
        public static int mode_hot = 2131689737;
        public static int mode_switch = 2131689738;
        public static int mode_wind = 2131689739;
        public static int must_be = 2131689802;
        public static int na_in_tx = 2131689803;
        public static int new_ver_available = 2131689804;
        public static int no_library_data = 2131689805;
        public static int no_official_data = 2131689806;
        public static int no_usb_device = 2131689807;
        public static int not_connected = 2131689808;
        public static int out_window = 2131689809;
        public static int pwr_btn = 2131689815;
        public static int release_note = 2131689816;
        public static int rx_mode_switch = 2131689817;
        public static int send_ir = 2131689822;
        public static int sending_area = 2131689823;
        public static int status_complex = 2131689827;
        public static int status_simple = 2131689828;
        public static int status_tx = 2131689829;
        public static int swipe_p1 = 2131689830;
        public static int swipe_p2 = 2131689831;
        public static int test_keys_loaded = 2131689832;
        public static int to_complex_mod = 2131689833;
        public static int to_rx_mod = 2131689834;
        public static int to_simple_mod = 2131689835;
        public static int to_tx_mod = 2131689836;
        public static int tx_first = 2131689837;
        public static int type_ac = 2131689838;
        public static int type_camera = 2131689839;
        public static int type_dvd = 2131689840;
        public static int type_fan = 2131689841;
        public static int type_heater = 2131689842;
        public static int type_hifi = 2131689843;
        public static int type_iptv = 2131689844;
        public static int type_netbox = 2131689845;
        public static int type_projector = 2131689846;
        public static int type_purifier = 2131689847;
        public static int type_stb = 2131689848;
        public static int type_switch = 2131689849;
        public static int type_tv = 2131689850;
        public static int ver_check_err = 2131689851;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_BC7215 = 2131755097;
        public static int Base_Theme_BC7215O4 = 2131755098;
        public static int Theme_BC7215 = 2131755555;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int device_filter = 2131886082;

        private xml() {}
    }
}
