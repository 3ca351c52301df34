package app.twg;

/**
 * Automatic resource linkage
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int flag_ae = 0x7f040000;
    public static int flag_au = 0x7f040001;
    public static int flag_br = 0x7f040002;
    public static int flag_ca = 0x7f040003;
    public static int flag_cn = 0x7f040004;
    public static int flag_de = 0x7f040005;
    public static int flag_fr = 0x7f040006;
    public static int flag_gb = 0x7f040007;
    public static int flag_hk = 0x7f040008;
    public static int flag_id = 0x7f040009;
    public static int flag_in = 0x7f04000a;
    public static int flag_jp = 0x7f04000b;
    public static int flag_kr = 0x7f04000c;
    public static int flag_mo = 0x7f04000d;
    public static int flag_my = 0x7f04000e;
    public static int flag_nl = 0x7f04000f;
    public static int flag_ph = 0x7f040010;
    public static int flag_ru = 0x7f040011;
    public static int flag_sg = 0x7f040012;
    public static int flag_th = 0x7f040013;
    public static int flag_tr = 0x7f040014;
    public static int flag_tw = 0x7f040015;
    public static int flag_us = 0x7f040016;
    public static int flag_vn = 0x7f040017;
    public static int ic_launcher = 0x7f04001e;

    private drawable() {}
  }

  public static final class raw {
    public static int worldmap = 0x7f080000;

    private raw() {}
  }

  public static final class string {
    public static int account = 0x7f090000;
    public static int adblock = 0x7f090001;
    public static int adblock_text = 0x7f090002;
    public static int adblock_toggle = 0x7f090003;
    public static int adblock_toggle_hint = 0x7f090004;
    public static int app = 0x7f090006;
    public static int app_name = 0x7f090007;
    public static int applies_after_reconnect = 0x7f090008;
    public static int apps = 0x7f090009;
    public static int apps_all = 0x7f09000a;
    public static int apps_exclude_hint = 0x7f09000b;
    public static int apps_excluded = 0x7f09000c;
    public static int apps_include_hint = 0x7f09000d;
    public static int apps_included = 0x7f09000e;
    public static int apps_mode_exclude = 0x7f09000f;
    public static int apps_mode_include = 0x7f090010;
    public static int assigning = 0x7f090011;
    public static int automatic = 0x7f090013;
    public static int bind = 0x7f090014;
    public static int bind_email_first = 0x7f090015;
    public static int buy_renew = 0x7f090016;
    public static int bypass_local = 0x7f090017;
    public static int bypass_local_hint = 0x7f090018;
    public static int check_update = 0x7f090020;
    public static int city_amsterdam = 0x7f090021;
    public static int city_ashburn = 0x7f090022;
    public static int city_bangkok = 0x7f090023;
    public static int city_chicago = 0x7f090024;
    public static int city_dallas = 0x7f090025;
    public static int city_dubai = 0x7f090026;
    public static int city_frankfurt = 0x7f090027;
    public static int city_hanoi = 0x7f090028;
    public static int city_hcm = 0x7f090029;
    public static int city_hongkong = 0x7f09002a;
    public static int city_istanbul = 0x7f09002b;
    public static int city_jakarta = 0x7f09002c;
    public static int city_kl = 0x7f09002d;
    public static int city_kualalumpur = 0x7f09002e;
    public static int city_la = 0x7f09002f;
    public static int city_london = 0x7f090030;
    public static int city_losangeles = 0x7f090031;
    public static int city_macau = 0x7f090032;
    public static int city_manila = 0x7f090033;
    public static int city_moscow = 0x7f090034;
    public static int city_mumbai = 0x7f090035;
    public static int city_newyork = 0x7f090036;
    public static int city_ny = 0x7f090037;
    public static int city_osaka = 0x7f090038;
    public static int city_paris = 0x7f090039;
    public static int city_saigon = 0x7f09003a;
    public static int city_sanjose = 0x7f09003b;
    public static int city_saopaulo = 0x7f09003c;
    public static int city_seattle = 0x7f09003d;
    public static int city_seoul = 0x7f09003e;
    public static int city_sf = 0x7f09003f;
    public static int city_sydney = 0x7f090040;
    public static int city_taipei = 0x7f090041;
    public static int city_tokyo = 0x7f090042;
    public static int city_toronto = 0x7f090043;
    public static int city_vancouver = 0x7f090044;
    public static int code = 0x7f090047;
    public static int connect = 0x7f090048;
    public static int connected_unusable = 0x7f090049;
    public static int connecting = 0x7f09004a;
    public static int connection = 0x7f09004b;
    public static int countries = 0x7f09004c;
    public static int country_ae = 0x7f09004d;
    public static int country_au = 0x7f09004e;
    public static int country_br = 0x7f09004f;
    public static int country_ca = 0x7f090050;
    public static int country_cn = 0x7f090051;
    public static int country_de = 0x7f090052;
    public static int country_fr = 0x7f090053;
    public static int country_gb = 0x7f090054;
    public static int country_hk = 0x7f090055;
    public static int country_id = 0x7f090056;
    public static int country_in = 0x7f090057;
    public static int country_jp = 0x7f090058;
    public static int country_kr = 0x7f090059;
    public static int country_mo = 0x7f09005a;
    public static int country_my = 0x7f09005b;
    public static int country_nl = 0x7f09005c;
    public static int country_ph = 0x7f09005d;
    public static int country_ru = 0x7f09005e;
    public static int country_sg = 0x7f09005f;
    public static int country_th = 0x7f090060;
    public static int country_tr = 0x7f090061;
    public static int country_tw = 0x7f090062;
    public static int country_us = 0x7f090063;
    public static int country_vn = 0x7f090064;
    public static int current_password = 0x7f090065;
    public static int current_plan = 0x7f090066;
    public static int days = 0x7f090067;
    public static int days_left = 0x7f090068;
    public static int devices = 0x7f09006b;
    public static int devices_title = 0x7f09006c;
    public static int disconnect = 0x7f09006d;
    public static int down = 0x7f09006e;
    public static int email = 0x7f090070;
    public static int email_bind_hint = 0x7f090071;
    public static int email_bound = 0x7f090072;
    public static int ended = 0x7f090073;
    public static int favorites = 0x7f090074;
    public static int forwarded_port = 0x7f090075;
    public static int guest = 0x7f090076;
    public static int kill_switch = 0x7f090079;
    public static int kill_switch_android = 0x7f09007a;
    public static int language = 0x7f09007b;
    public static int language_en = 0x7f09007c;
    public static int language_system = 0x7f09007d;
    public static int language_zh = 0x7f09007e;
    public static int latency = 0x7f09007f;
    public static int later = 0x7f090080;
    public static int loading = 0x7f090081;
    public static int manual = 0x7f0900bb;
    public static int networks_hint = 0x7f0900bd;
    public static int new_password = 0x7f0900be;
    public static int new_version = 0x7f0900bf;
    public static int new_version_title = 0x7f0900c0;
    public static int nickname = 0x7f0900c1;
    public static int no_node = 0x7f0900c2;
    public static int no_plan = 0x7f0900c3;
    public static int no_plan_hint = 0x7f0900c4;
    public static int no_plan_tap = 0x7f0900c5;
    public static int nodes = 0x7f0900c6;
    public static int not_connected = 0x7f0900c7;
    public static int not_signed_in = 0x7f0900c9;
    public static int nothing_on_offer = 0x7f0900ca;
    public static int notification_connected = 0x7f0900cb;
    public static int off = 0x7f0900cc;
    public static int offline = 0x7f0900cd;
    public static int on = 0x7f0900ce;
    public static int online = 0x7f0900cf;
    public static int online_now = 0x7f0900d0;
    public static int password = 0x7f0900d1;
    public static int phone_unsupported = 0x7f0900d2;
    public static int plan = 0x7f0900d3;
    public static int plans = 0x7f0900d4;
    public static int port_forward = 0x7f0900d5;
    public static int port_forward_hint = 0x7f0900d6;
    public static int port_forward_text = 0x7f0900d7;
    public static int price_on_page = 0x7f0900d8;
    public static int profile = 0x7f0900d9;
    public static int protected_ = 0x7f0900da;
    public static int protocol = 0x7f0900db;
    public static int protocol_smart = 0x7f0900dc;
    public static int protocol_smart_hint = 0x7f0900dd;
    public static int protocol_tcp = 0x7f0900de;
    public static int protocol_tcp_hint = 0x7f0900df;
    public static int protocol_udp = 0x7f0900e0;
    public static int protocol_udp_hint = 0x7f0900e1;
    public static int quit = 0x7f0900e2;
    public static int received = 0x7f0900e5;
    public static int recent = 0x7f0900e6;
    public static int reconnecting = 0x7f0900e7;
    public static int redeem = 0x7f0900e8;
    public static int redeem_code = 0x7f0900e9;
    public static int refresh = 0x7f0900ea;
    public static int remove = 0x7f0900eb;
    public static int save = 0x7f0900ec;
    public static int search_nodes = 0x7f0900ed;
    public static int send_again = 0x7f0900ef;
    public static int send_code = 0x7f0900f0;
    public static int sent = 0x7f0900f1;
    public static int server_load = 0x7f0900f2;
    public static int settings = 0x7f0900f3;
    public static int shown_when_connected = 0x7f0900f4;
    public static int sign_in = 0x7f0900f5;
    public static int sign_in_hint = 0x7f0900f6;
    public static int sign_out = 0x7f0900f7;
    public static int split_exclude = 0x7f0900f9;
    public static int split_exclude_hint = 0x7f0900fa;
    public static int split_full = 0x7f0900fb;
    public static int split_full_hint = 0x7f0900fc;
    public static int split_full_local = 0x7f0900fd;
    public static int split_include = 0x7f0900fe;
    public static int split_include_hint = 0x7f0900ff;
    public static int split_tunnel = 0x7f090100;
    public static int support_hint = 0x7f090105;
    public static int this_device = 0x7f090109;
    public static int total_traffic = 0x7f09010c;
    public static int traffic_left = 0x7f09010d;
    public static int unlimited = 0x7f09010e;
    public static int up_to_date = 0x7f09010f;
    public static int update_now = 0x7f090110;
    public static int update_optional_text = 0x7f090111;
    public static int update_required_text = 0x7f090112;
    public static int use_code = 0x7f090113;
    public static int use_password = 0x7f090114;
    public static int your_port = 0x7f090115;

    private string() {}
  }

  public static final class style {
    public static int Theme_TWG = 0x7f0a000a;

    private style() {}
  }
}
