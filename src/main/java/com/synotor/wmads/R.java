package com.synotor.wmads;

public final class R {
    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
        public static final int circleCrop = 2130771979;
        public static final int imageAspectRatio = 2130771978;
        public static final int imageAspectRatioAdjust = 2130771977;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131361832;
        public static final int common_signin_btn_dark_text_default = 2131361833;
        public static final int common_signin_btn_dark_text_disabled = 2131361834;
        public static final int common_signin_btn_dark_text_focused = 2131361835;
        public static final int common_signin_btn_dark_text_pressed = 2131361836;
        public static final int common_signin_btn_default_background = 2131361837;
        public static final int common_signin_btn_light_text_default = 2131361838;
        public static final int common_signin_btn_light_text_disabled = 2131361839;
        public static final int common_signin_btn_light_text_focused = 2131361840;
        public static final int common_signin_btn_light_text_pressed = 2131361841;
        public static final int common_signin_btn_text_dark = 2131361885;
        public static final int common_signin_btn_text_light = 2131361886;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837545;
        public static final int common_ic_googleplayservices = 2130837546;
    }

    public static final class id {
        public static final int adjust_height = 2131492871;
        public static final int adjust_width = 2131492872;
        public static final int none = 2131492873;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558404;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int accept = 2131165189;
        public static final int auth_google_play_services_client_facebook_display_name = 2131165202;
        public static final int auth_google_play_services_client_google_display_name = 2131165203;
        public static final int common_android_wear_notification_needs_update_text = 2131165239;
        public static final int common_android_wear_update_text = 2131165240;
        public static final int common_android_wear_update_title = 2131165241;
        public static final int common_google_play_services_api_unavailable_text = 2131165242;
        public static final int common_google_play_services_enable_button = 2131165243;
        public static final int common_google_play_services_enable_text = 2131165244;
        public static final int common_google_play_services_enable_title = 2131165245;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131165246;
        public static final int common_google_play_services_install_button = 2131165247;
        public static final int common_google_play_services_install_text_phone = 2131165248;
        public static final int common_google_play_services_install_text_tablet = 2131165249;
        public static final int common_google_play_services_install_title = 2131165250;
        public static final int common_google_play_services_invalid_account_text = 2131165251;
        public static final int common_google_play_services_invalid_account_title = 2131165252;
        public static final int common_google_play_services_needs_enabling_title = 2131165253;
        public static final int common_google_play_services_network_error_text = 2131165254;
        public static final int common_google_play_services_network_error_title = 2131165255;
        public static final int common_google_play_services_notification_needs_update_title = 2131165256;
        public static final int common_google_play_services_notification_ticker = 2131165257;
        public static final int common_google_play_services_sign_in_failed_text = 2131165258;
        public static final int common_google_play_services_sign_in_failed_title = 2131165259;
        public static final int common_google_play_services_unknown_issue = 2131165260;
        public static final int common_google_play_services_unsupported_text = 2131165261;
        public static final int common_google_play_services_unsupported_title = 2131165262;
        public static final int common_google_play_services_update_button = 2131165263;
        public static final int common_google_play_services_update_text = 2131165264;
        public static final int common_google_play_services_update_title = 2131165265;
        public static final int common_google_play_services_updating_text = 2131165266;
        public static final int common_google_play_services_updating_title = 2131165267;
        public static final int common_open_on_phone = 2131165268;
        public static final int create_calendar_message = 2131165274;
        public static final int create_calendar_title = 2131165275;
        public static final int decline = 2131165276;
        public static final int store_picture_message = 2131165450;
        public static final int store_picture_title = 2131165451;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131623953;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = { 2130771968, 2130771969, 2130771970};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = { 2130771977, 2130771978, 2130771979};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
}
