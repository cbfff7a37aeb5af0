package com.ixvalio.appshopping.flamboyant;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int logo = 2131231023;
        public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131231083;
        public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131231084;
        public static int node_modules_reactnativecalendars_src_img_down = 2131231085;
        public static int node_modules_reactnativecalendars_src_img_up = 2131231086;
        public static int node_modules_reactnativepaper_src_assets_backchevron = 2131231087;
        public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 2131231088;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231089;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231090;
        public static int rn_edit_text_material = 2131231104;
        public static int src_assets_images_events_img_events = 2131231105;
        public static int src_assets_images_home_img_movies = 2131231106;
        public static int src_assets_images_ic_logo = 2131231107;
        public static int src_assets_images_img_about = 2131231108;
        public static int src_assets_images_img_new_logo = 2131231109;
        public static int src_assets_images_img_parking = 2131231110;
        public static int src_assets_images_login_ic_logo_login = 2131231111;
        public static int src_assets_images_onboarding_img_onboarding_four = 2131231112;
        public static int src_assets_images_onboarding_img_onboarding_one = 2131231113;
        public static int src_assets_images_onboarding_img_onboarding_three = 2131231114;
        public static int src_assets_images_onboarding_img_onboarding_two = 2131231115;
        public static int src_assets_images_parking_img_car = 2131231116;
        public static int src_screens_aboutscreen_img_about = 2131231117;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131361860;
        public static int react_native_inspector_proxy_port = 2131361861;
    }

    public static final class layout {
        private layout() {}

        public static int launch_screen = 2131492922;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_adaptive_back = 2131623937;
        public static int ic_launcher_adaptive_fore = 2131623938;
    }

    public static final class string {
        private string() {}

        public static int CODE_PUSH_APK_BUILD_TIME = 2131820544;
        public static int CodePushDeploymentKey = 2131820545;
        public static int appCenterAnalytics_whenToEnableAnalytics = 2131820576;
        public static int appCenterCrashes_whenToSendCrashes = 2131820577;
        public static int app_name = 2131820578;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820628;
        public static int default_web_client_id = 2131820653;
        public static int firebase_database_url = 2131820674;
        public static int gcm_defaultSenderId = 2131820675;
        public static int google_api_key = 2131820677;
        public static int google_app_id = 2131820678;
        public static int google_crash_reporting_api_key = 2131820679;
        public static int google_storage_bucket = 2131820680;
        public static int project_id = 2131820798;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131886091;
    }
}
