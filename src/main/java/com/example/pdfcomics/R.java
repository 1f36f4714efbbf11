package com.example.pdfcomics;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int brand_background_dark = 2131034146;
        public static int brand_background_gradient_end = 2131034147;
        public static int brand_icon_bg = 2131034148;
        public static int brand_page = 2131034149;
        public static int brand_panel_line = 2131034150;
        public static int brand_primary = 2131034151;
        public static int splash_background = 2131034884;
        public static int white = 2131034895;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
    }

    public static final class id {
        private id() {}

        public static int main = 2131230942;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int analyzing_slices = 2131689499;
        public static int app_name = 2131689501;
        public static int auto_split_long_page = 2131689503;
        public static int bookshelf_empty = 2131689504;
        public static int bookshelf_title = 2131689505;
        public static int cancel = 2131689519;
        public static int delete_comic_confirm = 2131689528;
        public static int delete_comic_message = 2131689529;
        public static int delete_comic_title = 2131689530;
        public static int delete_selected_done = 2131689531;
        public static int delete_selected_message = 2131689532;
        public static int delete_selected_title = 2131689533;
        public static int dissolve_folder = 2131689534;
        public static int drag_to_folder_hint = 2131689535;
        public static int dual_page = 2131689537;
        public static int enhance_manga = 2131689538;
        public static int favorite_gallery_empty = 2131689544;
        public static int favorite_gallery_hint = 2131689545;
        public static int favorite_gallery_title = 2131689546;
        public static int favorite_open_folder = 2131689547;
        public static int favorite_open_folder_copied = 2131689548;
        public static int favorite_open_folder_failed = 2131689549;
        public static int favorite_open_image_failed = 2131689550;
        public static int favorite_open_latest_fallback = 2131689551;
        public static int folder_books_count = 2131689552;
        public static int folder_bookshelf = 2131689553;
        public static int folder_bookshelf_default = 2131689554;
        public static int folder_bookshelf_reset = 2131689555;
        public static int folder_bookshelf_set = 2131689556;
        public static int folder_default_name = 2131689557;
        public static int folder_image_reset = 2131689558;
        public static int folder_image_save = 2131689559;
        public static int folder_image_save_default = 2131689560;
        public static int folder_image_set = 2131689561;
        public static int folder_merged = 2131689562;
        public static int folder_pick_hint = 2131689563;
        public static int folder_renamed = 2131689564;
        public static int import_pdf = 2131689567;
        public static int long_page_split_off = 2131689571;
        public static int long_page_split_on = 2131689572;
        public static int menu_about = 2131689668;
        public static int menu_about_message = 2131689669;
        public static int menu_bookshelf = 2131689670;
        public static int menu_close = 2131689671;
        public static int menu_favorites = 2131689672;
        public static int menu_guide = 2131689673;
        public static int menu_import = 2131689674;
        public static int menu_main = 2131689675;
        public static int menu_open = 2131689676;
        public static int menu_scan = 2131689677;
        public static int onboarding_folder_body = 2131689742;
        public static int onboarding_folder_title = 2131689743;
        public static int onboarding_import_body = 2131689744;
        public static int onboarding_import_title = 2131689745;
        public static int onboarding_next = 2131689746;
        public static int onboarding_reader_body = 2131689747;
        public static int onboarding_reader_title = 2131689748;
        public static int onboarding_skip = 2131689749;
        public static int onboarding_start = 2131689750;
        public static int onboarding_welcome_body = 2131689751;
        public static int onboarding_welcome_title = 2131689752;
        public static int page_indicator = 2131689753;
        public static int panel_indicator = 2131689754;
        public static int panel_mode = 2131689755;
        public static int privacy_dialog_agree = 2131689761;
        public static int privacy_dialog_body = 2131689762;
        public static int privacy_dialog_disagree = 2131689763;
        public static int privacy_dialog_link_prefix = 2131689764;
        public static int privacy_dialog_link_suffix = 2131689765;
        public static int privacy_dialog_link_text = 2131689766;
        public static int privacy_dialog_title = 2131689767;
        public static int privacy_policy_open = 2131689768;
        public static int reading_direction_ltr = 2131689771;
        public static int reading_direction_rtl = 2131689772;
        public static int reading_mode_ltr = 2131689773;
        public static int reading_mode_rtl = 2131689774;
        public static int reading_progress = 2131689775;
        public static int reading_progress_compact = 2131689776;
        public static int rename_comic_done = 2131689777;
        public static int rename_comic_title = 2131689778;
        public static int rename_folder_confirm = 2131689779;
        public static int rename_folder_title = 2131689780;
        public static int save_page_favorite = 2131689781;
        public static int scan_added = 2131689782;
        public static int scan_already_imported = 2131689783;
        public static int scan_local = 2131689784;
        public static int scan_need_permission = 2131689785;
        public static int scan_none_found = 2131689786;
        public static int scan_none_found_with_folder = 2131689787;
        public static int scan_pick_folder_action = 2131689788;
        public static int scan_pick_folder_message = 2131689789;
        public static int scan_pick_folder_title = 2131689790;
        public static int scrubber_close = 2131689791;
        public static int scrubber_hint = 2131689792;
        public static int scrubber_page_indicator = 2131689793;
        public static int scrubber_slider_hint = 2131689794;
        public static int search_pdf = 2131689796;
        public static int search_pdf_empty_query = 2131689797;
        public static int search_pdf_hint = 2131689798;
        public static int search_pdf_no_results = 2131689799;
        public static int search_pdf_on_shelf = 2131689800;
        public static int search_pdf_subtitle = 2131689801;
        public static int search_pdf_tap_import = 2131689802;
        public static int search_pdf_title = 2131689803;
        public static int selection_cancel = 2131689808;
        public static int selection_count = 2131689809;
        public static int selection_delete = 2131689810;
        public static int settings = 2131689811;
        public static int shelf_create = 2131689812;
        public static int shelf_create_title = 2131689813;
        public static int shelf_created = 2131689814;
        public static int shelf_default = 2131689815;
        public static int shelf_delete_message = 2131689816;
        public static int shelf_delete_title = 2131689817;
        public static int shelf_deleted = 2131689818;
        public static int shelf_manage_hint = 2131689819;
        public static int shelf_move = 2131689820;
        public static int shelf_move_title = 2131689821;
        public static int shelf_moved = 2131689822;
        public static int shelf_rename_title = 2131689823;
        public static int shelf_renamed = 2131689824;
        public static int shelf_switch = 2131689825;
        public static int slice_indicator = 2131689828;
        public static int sort_cycle = 2131689829;
        public static int sort_name_asc = 2131689830;
        public static int sort_name_desc = 2131689831;
        public static int sort_recent = 2131689832;
        public static int splash_tagline = 2131689833;
        public static int toggle_reading_direction = 2131689841;
        public static int trim_white_border = 2131689844;
        public static int view_favorites = 2131689845;
        public static int view_favorites_hint = 2131689846;
        public static int view_list = 2131689847;
        public static int view_shelf = 2131689848;
        public static int zoom_original = 2131689849;
        public static int zoom_width_off = 2131689850;
        public static int zoom_width_on = 2131689851;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_PDFcomics = 2131755128;
        public static int Theme_PDFcomics = 2131755642;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
    }
}
