package com.example.hubiapp;

/**
 * Class containing all of the resource IDs used by the application
 */
public final class R {
    private R() {}

    /**
     * Contains the color definitions used in the application
     */
    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int white = 2131034854;
    }

    /**
     * Contains the drawable definitions used in the application
     */
    public static final class drawable {
        private drawable() {}

        public static int baseline_settings_24 = 2131165305;
        public static int baseline_sync_24 = 2131165306;
        public static int ic_launcher_background = 2131165324;
        public static int ic_launcher_foreground = 2131165325;
    }

    /**
     * Contains the resource IDs used in the application
     */
    public static final class id {
        private id() {}

        public static int HSID_Show = 2131230725;
        public static int HSID_input = 2131230726;
        public static int PasswordLabel = 2131230729;
        public static int Password_input = 2131230730;
        public static int UserNameLabel = 2131230738;
        public static int Username_input = 2131230739;
        public static int account = 2131230774;
        public static int alertsLayout = 2131230799;
        public static int auth1Banner = 2131230811;
        public static int authBannerL = 2131230812;
        public static int authButton = 2131230813;
        public static int channelStPc = 2131230842;
        public static int channelsPlc = 2131230843;
        public static int devSetting = 2131230882;
        public static int fist1Text = 2131230920;
        public static int frt5Text = 2131230932;
        public static int hsidLabel = 2131230948;
        public static int lAccount = 2131230965;
        public static int loginPage = 2131230976;
        public static int message_text = 2131231004;
        public static int progress_bar = 2131231091;
        public static int queryField = 2131231094;
        public static int regButton = 2131231098;
        public static int relayLayout = 2131231099;
        public static int sec2Text = 2131231128;
        public static int sed3Text = 2131231129;
        public static int sendButton = 2131231133;
        public static int sendStt = 2131231134;
        public static int setField = 2131231135;
        public static int setupPage = 2131231136;
        public static int sttDevId = 2131231172;
        public static int sttDevIdLabel = 2131231173;
        public static int sttDevName = 2131231174;
        public static int sttDevNameLabel = 2131231175;
        public static int syncButton = 2131231179;
        public static int syncField = 2131231180;
        public static int trd4Text = 2131231226;
    }

    /**
     * Contains the layout definitions used in the application
     */
    public static final class layout {
        private layout() {}

        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_setup = 2131427358;
        public static int dev_setting = 2131427375;
        public static int progress_dialog = 2131427433;
        public static int r_account = 2131427434;
        public static int r_relay_layout = 2131427435;
        public static int r_text_view_separator_layout = 2131427436;
    }

    /**
     * Contains the string definitions used in the application
     */
    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int browser_fault = 2131623972;
        public static int choose_browser = 2131623976;
        public static int device_alias = 2131623978;
        public static int device_hsid = 2131623979;
        public static int device_id = 2131623980;
        public static int enter_password = 2131623981;
        public static int enter_username = 2131623982;
        public static int insert_your_device_id = 2131623990;
        public static int login = 2131623992;
        public static int login_Successfully = 2131623993;
        public static int login_incorrect = 2131623994;
        public static int not_have_account = 2131624095;
        public static int query = 2131624101;
        public static int register = 2131624102;
        public static int save = 2131624103;
        public static int send_post_request = 2131624108;
        public static int setupPage = 2131624109;
        public static int user = 2131624113;
        public static int wait = 2131624114;
    }

    /**
     * Contains the style definitions used in the application
     */
    public static final class style {
        private style() {}

        public static int Base_Theme_HubiApp = 2131689561;
        public static int Theme_HubiApp = 2131690024;
    }

    /**
     * Contains the XML definitions used in the application
     */
    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
    }
}
