package com.solrivo.shop;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;

        public static int colorAccent = 2131034159;

        public static int colorPrimary = 2131034160;

        public static int colorPrimaryDark = 2131034161;

        public static int purple_200 = 2131034704;

        public static int purple_500 = 2131034705;

        public static int purple_700 = 2131034706;

        public static int splash = 2131034714;

        public static int teal_200 = 2131034721;

        public static int teal_700 = 2131034722;

        public static int white = 2131034728;

        private color() {}
    }

    public static final class drawable {
        public static int app_loading_background = 2131165269;

        public static int app_loading_font = 2131165270;

        public static int circle_progress = 2131165281;

        public static int push_icon = 2131165358;

        public static int round_bg = 2131165359;

        private drawable() {}
    }

    public static final class id {
        public static int btnRetry = 2131230820;

        public static int btn_delay_review = 2131230821;

        public static int btn_reject_review = 2131230822;

        public static int btn_write_review = 2131230823;

        public static int lLayoutRequestError = 2131230962;

        public static int progress = 2131231069;

        public static int progress_circular = 2131231070;

        public static int webView = 2131231207;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        public static int activity_splash = 2131427357;

        public static int activity_webview = 2131427358;

        public static int content_main = 2131427359;

        public static int layout_dialog = 2131427376;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131623964;

        public static int default_notification_channel_id = 2131623991;

        public static int default_web_client_id = 2131623992;

        public static int firebase_database_url = 2131623998;

        public static int flarelane_default_channel_name = 2131623999;

        public static int flarelane_notification_accent_color = 2131624000;

        public static int gcm_defaultSenderId = 2131624001;

        public static int google_api_key = 2131624002;

        public static int google_app_id = 2131624003;

        public static int google_crash_reporting_api_key = 2131624004;

        public static int google_storage_bucket = 2131624005;

        public static int project_id = 2131624086;

        private string() {}
    }

    public static final class style {
        public static int Theme_DefaultTheme = 2131689998;

        public static int Theme_SolrivoWebAppV2 = 2131690078;

        private style() {}
    }
}
