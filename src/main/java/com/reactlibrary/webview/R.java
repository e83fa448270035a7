package com.reactlibrary.webview;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int abc_ab_share_pack_mtrl_alpha = 2131230728;
        public static int abc_btn_switch_to_on_mtrl_00001 = 2131230741;
        public static int abc_btn_switch_to_on_mtrl_00012 = 2131230742;
        public static int abc_cab_background_top_mtrl_alpha = 2131230745;
        public static int abc_list_divider_mtrl_alpha = 2131230765;
        public static int abc_list_focused_holo = 2131230766;
        public static int abc_list_longpressed_holo = 2131230767;
        public static int abc_list_pressed_holo_dark = 2131230768;
        public static int abc_list_pressed_holo_light = 2131230769;
        public static int abc_list_selector_disabled_holo_dark = 2131230772;
        public static int abc_list_selector_disabled_holo_light = 2131230773;
        public static int abc_menu_hardkey_panel_mtrl_mult = 2131230776;
        public static int abc_popup_background_mtrl_mult = 2131230777;
        public static int abc_scrubber_primary_mtrl_alpha = 2131230784;
        public static int abc_scrubber_track_mtrl_alpha = 2131230785;
        public static int abc_spinner_mtrl_am_alpha = 2131230789;
        public static int abc_switch_track_mtrl_alpha = 2131230794;
        public static int abc_tab_indicator_mtrl_alpha = 2131230796;
        public static int abc_textfield_activated_mtrl_alpha = 2131230801;
        public static int abc_textfield_default_mtrl_alpha = 2131230802;
        public static int abc_textfield_search_activated_mtrl_alpha = 2131230803;
        public static int abc_textfield_search_default_mtrl_alpha = 2131230804;

        private drawable() {
        }
    }
}
