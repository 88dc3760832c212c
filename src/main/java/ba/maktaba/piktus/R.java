package ba.maktaba.piktus;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int color_primary = 2131034164;
        public static int color_primary_dark = 2131034165;
        public static int ic_launcher_background = 2131034225;
        public static int purple_200 = 2131034892;
        public static int purple_500 = 2131034893;
        public static int purple_700 = 2131034894;
        public static int teal_200 = 2131034907;
        public static int teal_700 = 2131034908;
        public static int white = 2131034911;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
    }

    public static final class drawable {
        private drawable() {}

        public static int add_text_size = 2131165304;
        public static int baseline_segment_24 = 2131165307;
        public static int book_icon_black = 2131165308;
        public static int headphone_icon_black = 2131165343;
        public static int ic_dashboard_black_24dp = 2131165353;
        public static int ic_home_black_24dp = 2131165354;
        public static int ic_launcher_background = 2131165356;
        public static int ic_launcher_foreground = 2131165357;
        public static int ic_notifications_black_24dp = 2131165365;
        public static int icon_customer_support = 2131165367;
        public static int icon_delete = 2131165368;
        public static int icon_download = 2131165369;
        public static int icon_music_note = 2131165370;
        public static int icon_next = 2131165371;
        public static int icon_next_back_without_outline = 2131165372;
        public static int icon_pause = 2131165373;
        public static int icon_pause_black_without_outline = 2131165374;
        public static int icon_play = 2131165375;
        public static int icon_play_black_non_outline = 2131165376;
        public static int icon_prev = 2131165377;
        public static int icon_previos_black_without_outline = 2131165378;
        public static int icon_refresh = 2131165379;
        public static int icon_stop = 2131165380;
        public static int icon_toggle_dark_theme = 2131165381;
    }

    public static final class layout {
        private layout() {}

        public static int activity_all_audio_chapters = 2131427356;
        public static int activity_epub_reader = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int all_chapters_list_items = 2131427360;
        public static int books_layout_design = 2131427361;
        public static int fragment_dashboard = 2131427380;
        public static int fragment_home = 2131427381;
        public static int fragment_notifications = 2131427382;
    }

    public static final class id {
        private id() {}

        public static int action_change_font_size = 2131230779;
        public static int action_customer_support = 2131230782;
        public static int action_home = 2131230784;
        public static int action_search = 2131230791;
        public static int action_toggle_dark_mode = 2131230793;
        public static int banner_container = 2131230816;
        public static int book_cover_image = 2131230823;
        public static int book_name = 2131230824;
        public static int book_web_view = 2131230825;
        public static int btnNext = 2131230836;
        public static int btnPause = 2131230837;
        public static int btnPlay = 2131230838;
        public static int btnPrev = 2131230839;
        public static int container = 2131230867;
        public static int currentTimeTextView = 2131230877;
        public static int imageView = 2131230967;
        public static int imageViewAsBtnDelete = 2131230968;
        public static int imageViewAsBtnDownload = 2131230969;
        public static int imageViewAsBtnPlay = 2131230970;
        public static int item_badilisha_akaunti = 2131230978;
        public static int item_maoni_au_ushauri_kuhusu_app = 2131230979;
        public static int item_my_subscription_status = 2131230980;
        public static int item_offline_books = 2131230981;
        public static int mobile_navigation = 2131231030;
        public static int nav_host_fragment_activity_main = 2131231063;
        public static int nav_view = 2131231065;
        public static int navigation_dashboard = 2131231072;
        public static int navigation_home = 2131231074;
        public static int navigation_notifications = 2131231075;
        public static int offlineBooksListView = 2131231090;
        public static int progressBar = 2131231130;
        public static int recylerView = 2131231136;
        public static int seekBar = 2131231166;
        public static int signInButton = 2131231176;
        public static int swipeToRefresh = 2131231212;
        public static int textViewBookName = 2131231234;
        public static int textViewBookSize = 2131231235;
        public static int textViewJinaLaKitabu = 2131231236;
        public static int text_notifications = 2131231240;
        public static int totalTimeTextView = 2131231254;
    }

    public static final class menu {
        private menu() {}

        public static int app_bar_menu_options_epub = 2131558400;
        public static int app_bar_menu_options_sauti = 2131558401;
        public static int bottom_nav_menu = 2131558402;
        public static int epub_reader_toolbar = 2131558403;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class navigation {
        private navigation() {}

        public static int mobile_navigation = 2131689472;
    }

    public static final class string {
        private string() {}

        public static int app_bar_top_menu_search_text = 2131886108;
        public static int app_bar_top_menu_vitabu_vyangu_text = 2131886109;
        public static int app_logo_text = 2131886110;
        public static int app_name = 2131886111;
        public static int bottom_nav_audio_book_text = 2131886113;
        public static int bottom_nav_epub_text = 2131886114;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886132;
        public static int default_web_client_id = 2131886152;
        public static int epub_app_bar_top_menu_badilisha_akaunti_text = 2131886153;
        public static int epub_app_bar_top_menu_customer_support_text = 2131886154;
        public static int epub_app_bar_top_menu_maoni_au_ushauri_text = 2131886155;
        public static int epub_app_bar_top_menu_subscription_status_yangu_text = 2131886156;
        public static int gcm_defaultSenderId = 2131886175;
        public static int google_api_key = 2131886176;
        public static int google_app_id = 2131886177;
        public static int google_crash_reporting_api_key = 2131886178;
        public static int google_storage_bucket = 2131886179;
        public static int project_id = 2131886297;
        public static int title_dashboard = 2131886305;
        public static int title_home = 2131886306;
        public static int title_notifications = 2131886307;
    }

    public static final class style {
        private style() {}

        public static int Theme_MaktabaSauti = 2131952173;
        public static int Theme_MaktabaSauti_NoActionBar = 2131952174;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082690;
    }
}
