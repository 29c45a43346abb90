package kz.solvador.todo;

public final class R {
    private R() {
    }

    public static final class array {
        public static int theme_entries = 2130903040;
        public static int theme_values = 2130903041;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099744;
        public static int oled_black = 2131100398;
        public static int purple_200 = 2131100408;
        public static int purple_500 = 2131100409;
        public static int purple_700 = 2131100410;
        public static int teal_200 = 2131100423;
        public static int teal_700 = 2131100424;
        public static int text_night_primary = 2131100425;
        public static int white = 2131100428;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_all = 2131230855;
        public static int ic_default = 2131230866;
        public static int ic_home = 2131230867;
        public static int ic_launcher_foreground = 2131230869;
        public static int ic_work = 2131230878;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_about = 2131296307;
        public static int action_delete_place = 2131296317;
        public static int action_login = 2131296320;
        public static int action_logout = 2131296321;
        public static int action_settings = 2131296327;
        public static int action_share_list = 2131296328;
        public static int bottomControls = 2131296357;
        public static int checkDone = 2131296375;
        public static int emptyStateView = 2131296440;
        public static int fabAdd = 2131296448;
        public static int fabBack = 2131296449;
        public static int main_container = 2131296512;
        public static int placeIcon = 2131296622;
        public static int placeName = 2131296623;
        public static int recyclerView = 2131296635;
        public static int toolbar = 2131296746;
        public static int tvTitle = 2131296758;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int item_place = 2131492913;
        public static int item_task = 2131492914;

        private layout() {
        }
    }

    public static final class menu {
        public static int place_menu = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme_Dialog = 2131886091;
        public static int OverflowMenu = 2131886392;
        public static int Theme_ToDoList = 2131886739;
        public static int Widget_App_Button_Dialog = 2131886854;
        public static int Widget_App_Toolbar = 2131886855;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;
        public static int root_preferences = 2132017155;

        private xml() {
        }
    }

}
