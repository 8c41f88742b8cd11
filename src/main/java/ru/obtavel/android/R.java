package ru.obtavel.android;

public final class R {
    public static final class id {
        public static int main = 2131230959;

        private id() { }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() { }
    }

    public static final class drawable {
        public static int ic_account_device = 2131165318;
        public static int ic_account_history = 2131165319;
        public static int ic_account_invite = 2131165320;
        public static int ic_account_logout = 2131165321;
        public static int ic_account_settings = 2131165322;
        public static int ic_account_shield = 2131165323;
        public static int ic_account_support = 2131165324;
        public static int ic_bell = 2131165326;
        public static int ic_camera = 2131165327;
        public static int ic_chevron_right = 2131165328;
        public static int ic_close = 2131165331;
        public static int ic_eye = 2131165332;
        public static int ic_eye_off = 2131165333;
        public static int ic_file = 2131165334;
        public static int ic_launcher_background = 2131165336;
        public static int ic_launcher_foreground = 2131165337;
        public static int ic_mic = 2131165341;
        public static int ic_nav_account_active = 2131165346;
        public static int ic_nav_account_inactive = 2131165347;
        public static int ic_nav_messenger_active = 2131165348;
        public static int ic_nav_messenger_inactive = 2131165349;
        public static int ic_nav_support_active = 2131165350;
        public static int ic_nav_support_inactive = 2131165351;
        public static int ic_nav_vpn_active = 2131165352;
        public static int ic_nav_vpn_inactive = 2131165353;
        public static int ic_paperclip = 2131165354;
        public static int ic_photo = 2131165355;
        public static int ic_power_symbol = 2131165356;
        public static int ic_screenshot = 2131165357;
        public static int ic_send = 2131165359;
        public static int ic_server_rotate = 2131165360;
        public static int ic_obtavel_foreground = 2131165361;
        public static int ic_obtavel_monochrome = 2131165362;
        public static int ic_obtavel_notification = 2131165363;
        public static int ic_obtavel_tile = 2131165364;
        public static int ic_zip = 2131165365;
        public static int shal_bg_screen = 2131165438;
        public static int shal_button_disabled = 2131165439;
        public static int shal_button_primary = 2131165440;
        public static int shal_button_secondary = 2131165441;
        public static int shal_card = 2131165442;
        public static int shal_card_active = 2131165443;
        public static int shal_chat_bubble_support = 2131165444;
        public static int shal_chat_bubble_user = 2131165445;
        public static int shal_input = 2131165446;
        public static int shal_messenger_chat_row = 2131165447;
        public static int shal_nav_bar = 2131165448;
        public static int shal_segment_active = 2131165449;
        public static int shal_segment_inactive = 2131165450;
        public static int shal_status_pill = 2131165451;
        public static int shal_vpn_button_disabled = 2131165452;
        public static int shal_vpn_button_off = 2131165453;
        public static int shal_vpn_button_on = 2131165454;
        public static int obtavel_logo_horizontal = 2131165455;
        public static int obtavel_symbol_premium = 2131165456;

        private drawable() { }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() { }
    }

    public static final class style {
        public static int Base_Theme_ObtaVel = 2131755128;
        public static int ShalText = 2131755350;
        public static int ShalText_Body = 2131755351;
        public static int ShalText_Button = 2131755352;
        public static int ShalText_Caption = 2131755353;
        public static int ShalText_Title = 2131755354;
        public static int ShalText_TitleLarge = 2131755355;
        public static int Theme_ObtaVel = 2131755640;

        private style() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() { }
    }

    public static final class color {
        public static int nav_label_active = 2131034829;
        public static int nav_label_inactive = 2131034830;
        public static int shal_accent_blue = 2131034847;
        public static int shal_accent_cyan = 2131034848;
        public static int shal_accent_cyan_light = 2131034849;
        public static int shal_accent_danger = 2131034850;
        public static int shal_accent_green = 2131034851;
        public static int shal_accent_green_deep = 2131034852;
        public static int shal_accent_red = 2131034853;
        public static int shal_accent_warning = 2131034854;
        public static int shal_bg_deep = 2131034855;
        public static int shal_bg_primary = 2131034856;
        public static int shal_bg_secondary = 2131034857;
        public static int shal_border_soft = 2131034858;
        public static int shal_border_strong = 2131034859;
        public static int shal_button_text_dark = 2131034860;
        public static int shal_divider_subtle = 2131034861;
        public static int shal_nav_inactive = 2131034862;
        public static int shal_shadow_blue = 2131034863;
        public static int shal_surface_1 = 2131034864;
        public static int shal_surface_2 = 2131034865;
        public static int shal_surface_3 = 2131034866;
        public static int shal_surface_elevated = 2131034867;
        public static int shal_surface_glass = 2131034868;
        public static int shal_text_disabled = 2131034869;
        public static int shal_text_muted = 2131034870;
        public static int shal_text_primary = 2131034871;
        public static int shal_text_secondary = 2131034872;
        public static int obtavel_icon_bg = 2131034873;
        public static int obtavel_icon_cyan = 2131034874;

        private color() { }
    }

    public static final class dimen {
        public static int shal_radius_bottom_sheet = 2131100435;
        public static int shal_radius_bubble = 2131100436;
        public static int shal_radius_button = 2131100437;
        public static int shal_radius_card = 2131100438;
        public static int shal_radius_card_large = 2131100439;
        public static int shal_radius_input = 2131100440;
        public static int shal_radius_pill = 2131100441;
        public static int shal_radius_small = 2131100442;
        public static int shal_space_12 = 2131100443;
        public static int shal_space_16 = 2131100444;
        public static int shal_space_20 = 2131100445;
        public static int shal_space_24 = 2131100446;
        public static int shal_space_32 = 2131100447;
        public static int shal_space_4 = 2131100448;
        public static int shal_space_8 = 2131100449;
        public static int shal_space_bottom_safe_extra = 2131100450;
        public static int shal_space_card_gap = 2131100451;
        public static int shal_space_card_padding = 2131100452;
        public static int shal_space_nav_height = 2131100453;
        public static int shal_space_screen_horizontal = 2131100454;
        public static int shal_space_screen_top = 2131100455;
        public static int shal_space_section_gap = 2131100456;
        public static int shal_text_body = 2131100457;
        public static int shal_text_body_small = 2131100458;
        public static int shal_text_button = 2131100459;
        public static int shal_text_caption = 2131100460;
        public static int shal_text_nav_label = 2131100461;
        public static int shal_text_subtitle = 2131100462;
        public static int shal_text_title = 2131100463;
        public static int shal_text_title_large = 2131100464;

        private dimen() { }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int update_file_paths = 2131886082;

        private xml() { }
    }

    private R() { }
}
