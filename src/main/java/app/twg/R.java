package app.twg;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int light_bars = 2130968578;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131034137;

        public static int window_background = 2131034204;
    }

    public static final class drawable {
        private drawable() {}

        public static int flag_ae = 2131165271;

        public static int flag_au = 2131165272;

        public static int flag_br = 2131165273;

        public static int flag_ca = 2131165274;

        public static int flag_cn = 2131165275;

        public static int flag_de = 2131165276;

        public static int flag_fr = 2131165277;

        public static int flag_gb = 2131165278;

        public static int flag_hk = 2131165279;

        public static int flag_id = 2131165280;

        public static int flag_in = 2131165281;

        public static int flag_jp = 2131165282;

        public static int flag_kr = 2131165283;

        public static int flag_mo = 2131165284;

        public static int flag_my = 2131165285;

        public static int flag_nl = 2131165286;

        public static int flag_ph = 2131165287;

        public static int flag_ru = 2131165288;

        public static int flag_sg = 2131165289;

        public static int flag_th = 2131165290;

        public static int flag_tr = 2131165291;

        public static int flag_tw = 2131165292;

        public static int flag_us = 2131165293;

        public static int flag_vn = 2131165294;

        public static int ic_launcher = 2131165301;
    }

    public static final class raw {
        private raw() {}

        public static int worldmap = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int about = 2131558427;

        public static int account = 2131558428;

        public static int account_deleted = 2131558429;

        public static int account_details = 2131558430;

        public static int account_id_hint = 2131558431;

        public static int adblock = 2131558432;

        public static int adblock_text = 2131558433;

        public static int adblock_toggle = 2131558434;

        public static int adblock_toggle_hint = 2131558435;

        public static int app = 2131558437;

        public static int app_name = 2131558438;

        public static int appearance = 2131558439;

        public static int appearance_dark = 2131558440;

        public static int appearance_light = 2131558441;

        public static int appearance_system = 2131558442;

        public static int appearance_system_hint = 2131558443;

        public static int applies_after_reconnect = 2131558444;

        public static int apps = 2131558445;

        public static int apps_all = 2131558446;

        public static int apps_exclude_hint = 2131558447;

        public static int apps_excluded = 2131558448;

        public static int apps_include_hint = 2131558449;

        public static int apps_included = 2131558450;

        public static int apps_mode_exclude = 2131558451;

        public static int apps_mode_include = 2131558452;

        public static int assigning = 2131558453;

        public static int auto_connect = 2131558454;

        public static int auto_connect_hint = 2131558455;

        public static int automatic = 2131558457;

        public static int battery_allow = 2131558458;

        public static int battery_text = 2131558459;

        public static int battery_title = 2131558460;

        public static int bind = 2131558461;

        public static int bind_email_first = 2131558462;

        public static int buy_now = 2131558463;

        public static int buy_renew = 2131558464;

        public static int bypass_local = 2131558465;

        public static int bypass_local_hint = 2131558466;

        public static int cancel = 2131558474;

        public static int cancel_waiting = 2131558475;

        public static int cd_back = 2131558476;

        public static int cd_favorite_add = 2131558477;

        public static int cd_favorite_remove = 2131558478;

        public static int cd_gift = 2131558479;

        public static int cd_hide_nodes = 2131558480;

        public static int cd_more = 2131558481;

        public static int cd_show_nodes = 2131558482;

        public static int channel_alerts = 2131558483;

        public static int channel_tunnel = 2131558484;

        public static int check_update = 2131558485;

        public static int choose_payment = 2131558486;

        public static int choose_plan = 2131558487;

        public static int city_amsterdam = 2131558488;

        public static int city_ashburn = 2131558489;

        public static int city_bangkok = 2131558490;

        public static int city_chicago = 2131558491;

        public static int city_dallas = 2131558492;

        public static int city_dubai = 2131558493;

        public static int city_frankfurt = 2131558494;

        public static int city_hanoi = 2131558495;

        public static int city_hcm = 2131558496;

        public static int city_hongkong = 2131558497;

        public static int city_istanbul = 2131558498;

        public static int city_jakarta = 2131558499;

        public static int city_kl = 2131558500;

        public static int city_kualalumpur = 2131558501;

        public static int city_la = 2131558502;

        public static int city_london = 2131558503;

        public static int city_losangeles = 2131558504;

        public static int city_macau = 2131558505;

        public static int city_manila = 2131558506;

        public static int city_moscow = 2131558507;

        public static int city_mumbai = 2131558508;

        public static int city_newyork = 2131558509;

        public static int city_ny = 2131558510;

        public static int city_osaka = 2131558511;

        public static int city_paris = 2131558512;

        public static int city_saigon = 2131558513;

        public static int city_sanjose = 2131558514;

        public static int city_saopaulo = 2131558515;

        public static int city_seattle = 2131558516;

        public static int city_seoul = 2131558517;

        public static int city_sf = 2131558518;

        public static int city_sydney = 2131558519;

        public static int city_taipei = 2131558520;

        public static int city_tokyo = 2131558521;

        public static int city_toronto = 2131558522;

        public static int city_vancouver = 2131558523;

        public static int claim_daily = 2131558524;

        public static int claimed_minutes = 2131558525;

        public static int claimed_today = 2131558526;

        public static int code = 2131558529;

        public static int connect = 2131558530;

        public static int connected_unusable = 2131558531;

        public static int connecting = 2131558532;

        public static int connection = 2131558533;

        public static int continue_ = 2131558534;

        public static int copied = 2131558535;

        public static int copy = 2131558536;

        public static int countries = 2131558537;

        public static int country_ae = 2131558538;

        public static int country_au = 2131558539;

        public static int country_br = 2131558540;

        public static int country_ca = 2131558541;

        public static int country_cn = 2131558542;

        public static int country_de = 2131558543;

        public static int country_fr = 2131558544;

        public static int country_gb = 2131558545;

        public static int country_hk = 2131558546;

        public static int country_id = 2131558547;

        public static int country_in = 2131558548;

        public static int country_jp = 2131558549;

        public static int country_kr = 2131558550;

        public static int country_mo = 2131558551;

        public static int country_my = 2131558552;

        public static int country_nl = 2131558553;

        public static int country_ph = 2131558554;

        public static int country_ru = 2131558555;

        public static int country_sg = 2131558556;

        public static int country_th = 2131558557;

        public static int country_tr = 2131558558;

        public static int country_tw = 2131558559;

        public static int country_us = 2131558560;

        public static int country_vn = 2131558561;

        public static int current_password = 2131558562;

        public static int current_plan = 2131558563;

        public static int days = 2131558564;

        public static int days_left = 2131558565;

        public static int delete_account = 2131558568;

        public static int delete_account_confirm_title = 2131558569;

        public static int delete_account_hint = 2131558570;

        public static int delete_account_warning = 2131558571;

        public static int delete_code_text = 2131558572;

        public static int delete_forever = 2131558573;

        public static int delete_guest_text = 2131558574;

        public static int delete_password_text = 2131558575;

        public static int deleting = 2131558576;

        public static int devices = 2131558577;

        public static int devices_title = 2131558578;

        public static int diagnostics_subject = 2131558579;

        public static int disconnect = 2131558580;

        public static int disconnect_short = 2131558581;

        public static int down = 2131558582;

        public static int edit_profile = 2131558584;

        public static int email = 2131558585;

        public static int email_bind_hint = 2131558586;

        public static int email_bound = 2131558587;

        public static int end_error_text = 2131558588;

        public static int end_error_title = 2131558589;

        public static int end_network_text = 2131558590;

        public static int end_node_text = 2131558591;

        public static int end_node_title = 2131558592;

        public static int end_plan_text = 2131558593;

        public static int end_plan_title = 2131558594;

        public static int end_replaced_text = 2131558595;

        public static int end_replaced_title = 2131558596;

        public static int end_signed_out_text = 2131558597;

        public static int end_signed_out_title = 2131558598;

        public static int end_unreachable_text = 2131558599;

        public static int end_unreachable_title = 2131558600;

        public static int end_vpn_busy_text = 2131558601;

        public static int end_vpn_permission_text = 2131558602;

        public static int end_vpn_title = 2131558603;

        public static int ended = 2131558604;

        public static int err_account_disabled = 2131558605;

        public static int err_connect_failed = 2131558606;

        public static int err_device_has_account = 2131558607;

        public static int err_device_limit = 2131558608;

        public static int err_email_in_use = 2131558609;

        public static int err_generic = 2131558610;

        public static int err_invalid_credentials = 2131558611;

        public static int err_invalid_email = 2131558612;

        public static int err_invalid_nickname = 2131558613;

        public static int err_network = 2131558614;

        public static int err_no_plan = 2131558615;

        public static int err_node_not_in_plan = 2131558616;

        public static int err_node_unavailable = 2131558617;

        public static int err_not_supported = 2131558618;

        public static int err_online_limit = 2131558619;

        public static int err_platform_not_included = 2131558620;

        public static int err_too_many_requests = 2131558621;

        public static int err_unauthorized = 2131558622;

        public static int err_upgrade_required = 2131558623;

        public static int err_weak_password = 2131558624;

        public static int err_wrong_code = 2131558625;

        public static int err_wrong_password = 2131558626;

        public static int expires = 2131558627;

        public static int export_failed = 2131558628;

        public static int export_logs = 2131558629;

        public static int export_logs_hint = 2131558630;

        public static int favorites = 2131558631;

        public static int forgot_password = 2131558632;

        public static int forwarded_port = 2131558633;

        public static int go_buy = 2131558634;

        public static int guest = 2131558635;

        public static int guest_no_plan = 2131558636;

        public static int kill_switch = 2131558639;

        public static int kill_switch_android = 2131558640;

        public static int language = 2131558641;

        public static int language_en = 2131558642;

        public static int language_system = 2131558643;

        public static int language_zh = 2131558644;

        public static int language_zh_tw = 2131558645;

        public static int latency = 2131558646;

        public static int later = 2131558647;

        public static int loading = 2131558648;

        public static int manual = 2131558706;

        public static int member = 2131558707;

        public static int member_short = 2131558708;

        public static int most_popular = 2131558709;

        public static int networks_hint = 2131558711;

        public static int new_password = 2131558712;

        public static int new_version = 2131558713;

        public static int new_version_title = 2131558714;

        public static int nickname = 2131558715;

        public static int no_node = 2131558716;

        public static int no_plan = 2131558717;

        public static int no_plan_hint = 2131558718;

        public static int no_plan_tap = 2131558719;

        public static int node_moved = 2131558720;

        public static int nodes = 2131558721;

        public static int not_bound = 2131558722;

        public static int not_connected = 2131558723;

        public static int not_signed_in = 2131558725;

        public static int nothing_on_offer = 2131558726;

        public static int notification_connected = 2131558727;

        public static int notification_connected_to = 2131558728;

        public static int notification_connecting = 2131558729;

        public static int notification_reconnecting = 2131558730;

        public static int off = 2131558731;

        public static int offline = 2131558732;

        public static int ok = 2131558733;

        public static int on = 2131558734;

        public static int online = 2131558735;

        public static int online_now = 2131558736;

        public static int online_short = 2131558737;

        public static int open_payment = 2131558738;

        public static int open_store = 2131558739;

        public static int open_vpn_settings = 2131558740;

        public static int order_no = 2131558741;

        public static int paid_text = 2131558742;

        public static int paid_title = 2131558743;

        public static int password = 2131558744;

        public static int pay_closed_title = 2131558745;

        public static int paying_text = 2131558746;

        public static int paying_title = 2131558747;

        public static int phone = 2131558748;

        public static int phone_unsupported = 2131558749;

        public static int plan = 2131558750;

        public static int plan_needed_text = 2131558751;

        public static int plan_needed_text_gift = 2131558752;

        public static int plan_needed_title = 2131558753;

        public static int plan_prompt = 2131558754;

        public static int plan_prompt_gift = 2131558755;

        public static int plans = 2131558756;

        public static int port_forward = 2131558757;

        public static int port_forward_hint = 2131558758;

        public static int port_forward_text = 2131558759;

        public static int price_on_page = 2131558760;

        public static int privacy_policy = 2131558761;

        public static int profile = 2131558762;

        public static int protected_ = 2131558763;

        public static int protocol = 2131558764;

        public static int protocol_smart = 2131558765;

        public static int protocol_smart_hint = 2131558766;

        public static int protocol_tcp = 2131558767;

        public static int protocol_tcp_hint = 2131558768;

        public static int protocol_udp = 2131558769;

        public static int protocol_udp_hint = 2131558770;

        public static int quit = 2131558771;

        public static int received = 2131558774;

        public static int recent = 2131558775;

        public static int reconnecting = 2131558776;

        public static int redeem = 2131558777;

        public static int redeem_code = 2131558778;

        public static int redeem_hint = 2131558779;

        public static int refresh = 2131558780;

        public static int registered = 2131558781;

        public static int remove = 2131558782;

        public static int resend_in = 2131558783;

        public static int reset_and_sign_in = 2131558784;

        public static int reset_password_hint = 2131558785;

        public static int retry = 2131558786;

        public static int save = 2131558787;

        public static int search_nodes = 2131558789;

        public static int send_again = 2131558791;

        public static int send_code = 2131558792;

        public static int sending = 2131558793;

        public static int sent = 2131558794;

        public static int server_load = 2131558795;

        public static int server_unreachable = 2131558796;

        public static int settings = 2131558797;

        public static int shown_when_connected = 2131558798;

        public static int sign_in = 2131558799;

        public static int sign_in_hint = 2131558800;

        public static int sign_in_short_hint = 2131558801;

        public static int sign_out = 2131558802;

        public static int sign_out_connected = 2131558803;

        public static int signing_in = 2131558804;

        public static int split_exclude = 2131558806;

        public static int split_exclude_hint = 2131558807;

        public static int split_full = 2131558808;

        public static int split_full_hint = 2131558809;

        public static int split_full_local = 2131558810;

        public static int split_include = 2131558811;

        public static int split_include_hint = 2131558812;

        public static int split_tunnel = 2131558813;

        public static int support = 2131558818;

        public static int support_hint = 2131558819;

        public static int terms = 2131558823;

        public static int this_device = 2131558824;

        public static int total_traffic = 2131558827;

        public static int traffic_left = 2131558828;

        public static int traffic_left_short = 2131558829;

        public static int traffic_quota = 2131558830;

        public static int traffic_short = 2131558831;

        public static int traffic_unlimited = 2131558832;

        public static int traffic_used = 2131558833;

        public static int unlimited = 2131558834;

        public static int up_to_date = 2131558835;

        public static int update_needed_title = 2131558836;

        public static int update_now = 2131558837;

        public static int update_optional_text = 2131558838;

        public static int update_required_text = 2131558839;

        public static int update_store_text = 2131558840;

        public static int update_through_store = 2131558841;

        public static int usage_stats = 2131558842;

        public static int usage_stats_hint = 2131558843;

        public static int use_code = 2131558844;

        public static int use_password = 2131558845;

        public static int your_port = 2131558846;
    }

    public static final class style {
        private style() {}

        public static int Theme_TWG = 2131624207;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;

        public static int locales_config = 2131755009;
    }
}
