package com.pelbelix.unpacking.cozy.decor.pocket.life;

/**
 * Wrapper class for Unity Android resources.
 */
public final class R {
    private R() {}

    /**
     * Wrapper class for Unity Android string resources.
     */
    public final static class string {
        private string() {}
        public static int app_name = 2131951710;
        public static int game_view_content_description = 2131951962;
        public static int firebase_database_url = 2131951933;
        public static int gcm_defaultSenderId = 2131951963;
        public static int google_api_key = 2131951971;
        public static int google_app_id = 2131951972;
        public static int google_crash_reporting_api_key = 2131951973;
        public static int google_storage_bucket = 2131951974;
        public static int project_id = 2131952235;
    }

    /**
     * Wrapper class for Unity Android mipmap resources.
     */
    public final static class mipmap {
        private mipmap() {}
        public static int app_icon = 2131755008;
        public static int app_icon_foreground = 2131755009;
        public static int app_icon_round = 2131755010;
    }

    /**
     * Wrapper class for Unity Android style resources.
     */
    public final static class style {
        private style() {}
        public static int BaseUnityTheme = 2132017476;
    }
}
