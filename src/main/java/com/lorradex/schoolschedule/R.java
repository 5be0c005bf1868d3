package com.lorradex.schoolschedule;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bg_ios_button_bottom_left = 2131165305;
        public static int bg_ios_button_bottom_right = 2131165306;
        public static int bg_ios_button_single = 2131165307;
        public static int bg_ios_dialog_dark = 2131165308;
        public static int bg_ios_dialog_light = 2131165309;
        public static int lorradex_ic_bookmark = 2131165480;
        public static int lorradex_ic_bookmark_added = 2131165481;
        public static int lorradex_ic_chevron_left = 2131165482;
        public static int lorradex_ic_chevron_right = 2131165483;
        public static int lorradex_ic_more = 2131165484;
        public static int pdf_picture_as_pdf = 2131165485;

        private drawable() {
        }
    }

    public static final class font {
        public static int watermark_font = 2131230720;

        private font() {
        }
    }

    public static final class id {
        public static int ios_button_cancel = 2131296500;
        public static int ios_button_confirm = 2131296501;
        public static int ios_button_single = 2131296502;
        public static int ios_dialog_message = 2131296503;
        public static int ios_dialog_title = 2131296504;
        public static int ios_divider_horizontal = 2131296505;
        public static int ios_divider_vertical = 2131296506;
        public static int ios_two_buttons_container = 2131296507;

        public static int main_content_container = 2131296524;
        public static int nav_bar_scrim = 2131296588;
        public static int preview_view = 2131296652;
        public static int progress_bar = 2131296653;
        public static int root_layout = 2131296667;
        public static int splash_container = 2131296710;
        public static int splash_content = 2131296711;
        public static int splash_icon_view = 2131296712;
        public static int splash_loader_bar = 2131296713;
        public static int splash_loader_circle = 2131296714;



        public static int splash_spacing_view = 2131296715;
        public static int splash_view = 2131296716;
        public static int status_bar_scrim = 2131296734;
        public static int swipe_refresh = 2131296740;
        public static int toolbar = 2131296778;
        public static int toolbar_title = 2131296779;
        public static int watermark_view = 2131296811;
        public static int webview = 2131296812;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_webview = 2131492892;
        public static int dialog_ios_alert = 2131492909;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int aboutlibraries = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int ads_privacy_options = 2131820571;
        public static int app_name = 2131820573;
        public static int background_run_channel = 2131820575;
        public static int background_run_close = 2131820576;
        public static int background_run_notification = 2131820577;
        public static int biometric_default_title = 2131820578;
        public static int biometric_negative = 2131820579;
        public static int cancel = 2131820580;
        public static int cdn_confirm_download = 2131820598;
        public static int cdn_confirm_message = 2131820599;
        public static int cdn_confirm_message_generic = 2131820600;
        public static int cdn_confirm_title = 2131820601;
        public static int cdn_loading_continue = 2131820602;
        public static int cdn_loading_failed = 2131820603;
        public static int cdn_loading_hint = 2131820604;

        public static int cdn_loading_message = 2131820605;
        public static int cdn_loading_title = 2131820606;

        public static int data_delete_confirm = 2131820611;
        public static int data_delete_contact_message = 2131820612;
        public static int data_delete_contact_title = 2131820613;
        public static int data_delete_event_message = 2131820614;
        public static int data_delete_event_title = 2131820615;
        public static int download_completed = 2131820616;
        public static int download_failed = 2131820617;
        public static int download_started = 2131820618;

        public static int error_page_load = 2131820621;
        public static int error_server = 2131820622;
        public static int go = 2131820623;
        public static int ios_dialog_cancel = 2131820628;
        public static int ios_dialog_exit = 2131820629;
        public static int ios_dialog_exit_message = 2131820630;
        public static int ios_dialog_exit_title = 2131820631;
        public static int ios_dialog_no_internet_message = 2131820632;
        public static int ios_dialog_no_internet_title = 2131820633;
        public static int ios_dialog_ok = 2131820634;
        public static int ios_dialog_retry = 2131820635;
        public static int notification_channel = 2131820757;
        public static int page_load_timeout = 2131820758;
        public static int pdf_bookmark = 2131820760;
        public static int pdf_bookmark_removed = 2131820761;
        public static int pdf_bookmarked = 2131820762;
        public static int pdf_bookmarks = 2131820763;
        public static int pdf_close = 2131820764;
        public static int pdf_export_failed = 2131820776;
        public static int pdf_go_first = 2131820777;
        public static int pdf_go_last = 2131820778;

        public static int pdf_loading = 2131820799;
        public static int pdf_more = 2131820780;
        public static int pdf_next = 2131820781;
        public static int pdf_night_mode = 2131820782;
        public static int pdf_page = 2131820783;
        public static int pdf_page_description = 2131820784;
        public static int pdf_page_number = 2131820785;
        public static int pdf_previous = 2131820786;
        public static int pdf_print = 2131820787;
        public static int pdf_reader_back = 2131820788;
        public static int pdf_reader_unavailable = 2131820789;
        public static int pdf_reader_unavailable_title = 2131820790;
        public static int pdf_remove_bookmark = 2131820791;
        public static int pdf_save = 2131820792;
        public static int pdf_share = 2131820793;
        public static int permission_rationale_calendar_message = 2131820800;
        public static int permission_rationale_calendar_title = 2131820801;
        public static int permission_rationale_contacts_message = 2131820802;
        public static int permission_rationale_contacts_title = 2131820803;
        public static int permission_rationale_continue = 2131820804;
        public static int permission_rationale_generic_message = 2131820805;
        public static int permission_rationale_generic_title = 2131820806;
        public static int permission_rationale_location_message = 2131820807;
        public static int permission_rationale_location_title = 2131820808;
        public static int permission_rationale_not_now = 2131820809;
        public static int print_in_progress = 2131820810;

        public static int print_launch_failed = 2131820811;
        public static int scheduled_notification_channel = 2131820812;

        public static int sms_permission_rationale = 2131820819;
        public static int sms_send_continue = 2131820820;
        public static int sms_send_message = 2131820821;
        public static int sms_send_title = 2131820822;
        public static int telephony_call_continue = 2131820824;
        public static int telephony_call_message = 2131820825;
        public static int telephony_call_title = 2131820826;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_HTMLTemplate = 2131886765;
        public static int Theme_HTMLTemplate_Dark = 2131886766;
        public static int Theme_HTMLTemplate_Light = 2131886767;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017158;

        private xml() {
        }
    }
}
