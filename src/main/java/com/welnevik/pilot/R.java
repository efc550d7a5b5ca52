package com.welnevik.pilot;

public final class R {

    public static final class xml {
        public static final int widget_race = 2131165184;
        public static final int widget_radar = 2131165185;
        public static final int widget_weather = 2131165186;
    }

    public static final class style {
        public static final int AppTheme = 2131099648;
    }

    public static final class string {
        public static final int widget_race_description = 2131034112;
        public static final int widget_radar_description = 2131034113;
        public static final int widget_weather_description = 2131034114;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130968576;
    }

    public static final class layout {
        public static final int widget_race = 2130903040;
        public static final int widget_radar = 2130903041;
        public static final int widget_wait = 2130903042;
        public static final int widget_weather = 2130903043;
    }

    public static final class id {
        public static final int wg_across = 2130837504;
        public static final int wg_across_label = 2130837505;
        public static final int wg_alert = 2130837506;
        public static final int wg_along = 2130837507;
        public static final int wg_along_label = 2130837508;
        public static final int wg_art0 = 2130837509;
        public static final int wg_art1 = 2130837510;
        public static final int wg_art2 = 2130837511;
        public static final int wg_art3 = 2130837512;
        public static final int wg_config = 2130837513;
        public static final int wg_credit = 2130837514;
        public static final int wg_da = 2130837515;
        public static final int wg_forecast0 = 2130837516;
        public static final int wg_forecast1 = 2130837517;
        public static final int wg_forecast2 = 2130837518;
        public static final int wg_forecast3 = 2130837519;
        public static final int wg_hour0 = 2130837520;
        public static final int wg_hour1 = 2130837521;
        public static final int wg_hour2 = 2130837522;
        public static final int wg_hour3 = 2130837523;
        public static final int wg_hours = 2130837524;
        public static final int wg_icon = 2130837525;
        public static final int wg_map = 2130837526;
        public static final int wg_message = 2130837527;
        public static final int wg_name = 2130837528;
        public static final int wg_precip = 2130837529;
        public static final int wg_precip_label = 2130837530;
        public static final int wg_radar = 2130837531;
        public static final int wg_refresh = 2130837532;
        public static final int wg_root = 2130837533;
        public static final int wg_segment = 2130837534;
        public static final int wg_source = 2130837535;
        public static final int wg_summary = 2130837536;
        public static final int wg_temp = 2130837537;
        public static final int wg_wind = 2130837538;
    }

    public static final class drawable {
        public static final int preview_race = 0x7f080012;
        public static final int preview_radar = 0x7f080013;
        public static final int preview_weather = 0x7f080014;
        public static final int welnevik = 0x7f080015;
        public static final int welnevik_bg = 0x7f080016;
        public static final int welnevik_fg = 0x7f080017;
        public static final int welnevik_mono = 0x7f080018;
        public static final int wg_day = 0x7f080019;
        public static final int wg_empty = 0x7f08001a;
        public static final int wg_night = 0x7f08001b;
        public static final int wg_plate = 0x7f08001c;
        public static final int wg_race = 0x7f08001d;
        public static final int wg_radar = 0x7f08001e;
        public static final int wx_clear = 0x7f08001f;
        public static final int wx_cloudy = 0x7f080020;
        public static final int wx_fog = 0x7f080021;
        public static final int wx_night = 0x7f080022;
        public static final int wx_partly = 0x7f080023;
        public static final int wx_partly_night = 0x7f080024;
        public static final int wx_radar = 0x7f080025;
        public static final int wx_rain = 0x7f080026;
        public static final int wx_refresh = 0x7f080027;
        public static final int wx_settings = 0x7f080028;
        public static final int wx_showers = 0x7f080029;
        public static final int wx_snow = 0x7f08002a;
        public static final int wx_storm = 0x7f08002b;
        public static final int wx_unknown = 0x7f08002c;
    }
}
