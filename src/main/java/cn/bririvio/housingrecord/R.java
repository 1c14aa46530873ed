package cn.bririvio.housingrecord;

public final class R {
    public static final class drawable {
        public static final int ic_ui_arrow_up_right = 2130903040;
        public static final int ic_ui_camera = 2130903041;
        public static final int ic_ui_check = 2130903042;
        public static final int ic_ui_check_circle = 2130903043;
        public static final int ic_ui_chevron_down = 2130903044;
        public static final int ic_ui_chevron_left = 2130903045;
        public static final int ic_ui_chevron_right = 2130903046;
        public static final int ic_ui_chevron_up = 2130903047;
        public static final int ic_ui_clipboard_check = 2130903048;
        public static final int ic_ui_close = 2130903049;
        public static final int ic_ui_close_circle = 2130903050;
        public static final int ic_ui_document_search = 2130903051;
        public static final int ic_ui_document_text = 2130903052;
        public static final int ic_ui_documents = 2130903053;
        public static final int ic_ui_download = 2130903054;
        public static final int ic_ui_download_file = 2130903055;
        public static final int ic_ui_edit = 2130903056;
        public static final int ic_ui_folder_plus = 2130903057;
        public static final int ic_ui_help_circle = 2130903058;
        public static final int ic_ui_history = 2130903059;
        public static final int ic_ui_home = 2130903060;
        public static final int ic_ui_image = 2130903061;
        public static final int ic_ui_link = 2130903062;
        public static final int ic_ui_map_pin = 2130903063;
        public static final int ic_ui_minus = 2130903064;
        public static final int ic_ui_more_horizontal = 2130903065;
        public static final int ic_ui_plus = 2130903066;
        public static final int ic_ui_plus_circle = 2130903067;
        public static final int ic_ui_projects = 2130903068;
        public static final int ic_ui_refresh = 2130903069;
        public static final int ic_ui_scan = 2130903070;
        public static final int ic_ui_search = 2130903071;
        public static final int ic_ui_settings = 2130903072;
        public static final int ic_ui_share = 2130903073;
        public static final int ic_ui_trash = 2130903074;
        public static final int ic_ui_upload = 2130903075;
        public static final int ic_ui_warning_triangle = 2130903076;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130968576;
        public static final int ic_launcher_background = 2130968577;
        public static final int ic_launcher_foreground = 2130968578;
    }

    public static final class color {
        public static final int inspection_icon_accent = 2130837504;
        public static final int inspection_icon_default = 2130837505;
        public static final int inspection_icon_disabled = 2130837506;
        public static final int inspection_icon_on_primary = 2130837507;
        public static final int inspection_icon_secondary = 2130837508;
        public static final int inspection_icon_tint = 2130837509;
    }

    public static final class anim {
        public static final int map_sheet_in = 2130771968;
        public static final int map_sheet_out = 2130771969;
    }

    public static final class style {
        public static final int AppTheme = 2131034112;
        public static final int MapSheetAnimation = 2131034113;
    }
}
