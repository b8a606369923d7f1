package com.fentanex.earhealth;

/**
 * Class containing resource IDs.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        
        public static int app_name = 2131689501;
        public static int app_title = 2131689502;
        public static int volume_limit_label = 2131689645;
        public static int info_text = 2131689529;
        public static int headphones_status = 2131689526;
        public static int whitelist_info = 2131689646;
        public static int search_apps = 2131689637;
        public static int manage_app_exceptions = 2131689547;
        public static int app_icon_description = 2131689500;
    }

    public static final class color {
        private color() {}
        
        public static int primary = 2131034866;
        public static int primary_dark = 2131034867;
        public static int accent_color = 2131034137;
        public static int white = 2131034894;
        public static int black = 2131034147;
        public static int background_color = 2131034142;
        public static int primary_text = 2131034872;
        public static int secondary_text = 2131034879;
        public static int warning_color = 2131034893;
        public static int seekbar_background = 2131034884;
    }

    public static final class drawable {
        private drawable() {}
        
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_apps = 2131165319;
    }

    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class layout {
        private layout() {}
        
        public static int activity_main = 2131427357;
        public static int activity_app_whitelist = 2131427356;
        public static int dialog_app_whitelist = 2131427374;
        public static int item_app = 2131427377;
        public static int item_app_whitelist = 2131427378;
    }

    public static final class xml {
        private xml() {}
        
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
    
    public static final class style {
        private style() {}
        
        public static int Theme_EarHealth = 2131755559;
    }
    
    public static final class id {
        private id() {}
        
        public static int volumeSeekBar = 2131231178;
        public static int volumeText = 2131231179;
        public static int whitelistButton = 2131231180;
        public static int whitelistSwitch = 2131231182;
        public static int whitelistInfo = 2131231181;
        public static int recyclerView = 2131231050;
        public static int searchApps = 2131231069;
        public static int appsRecyclerView = 2131230797;
        public static int appIcon = 2131230794;
        public static int appName = 2131230795;
        public static int packageName = 2131231029;
        public static int appSwitch = 2131230796;
        public static int statusText = 2131231111;
        public static int titleText = 2131231149;
        public static int limitLabel = 2131230932;
    }
}
