package ru.melrinix.deploy;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_deploy = 0x7f0b001c;
        public static int item_step = 0x7f0b002f;

        private layout() {
        }
    }

    public static final class id {
        public static int icon = 0x7f0800dd;
        public static int status = 0x7f0801b1;
        public static int hint = 0x7f0800d7;
        public static int ctaBox = 0x7f080088;
        public static int installGroup = 0x7f0800e8;
        public static int installButton = 0x7f0800e7;
        public static int successCard = 0x7f0801ba;
        public static int logScroll = 0x7f0800f9;
        public static int logView = 0x7f0800fa;
        public static int stepsContainer = 0x7f0801b5;
        public static int stepMark = 0x7f0801b3;
        public static int stepTitle = 0x7f0801b4;
        public static int stepDetail = 0x7f0801b2;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int subtitle = 0x7f0f00b8;
        public static int hint = 0x7f0f0036;
        public static int status_ready = 0x7f0f00af;
        public static int steps_title = 0x7f0f00b7;
        public static int step_download = 0x7f0f00b2;
        public static int step_scan = 0x7f0f00b4;
        public static int step_ble = 0x7f0f00b0;
        public static int step_softap = 0x7f0f00b5;
        public static int step_wifi = 0x7f0f00b6;
        public static int step_ftp = 0x7f0f00b3;
        public static int step_done = 0x7f0f00b1;
        public static int install_button = 0x7f0f0038;
        public static int installing = 0x7f0f0039;
        public static int log_title = 0x7f0f003b;
        public static int need_permissions = 0x7f0f00a0;
        public static int pick_device_title = 0x7f0f00a7;
        public static int cancel = 0x7f0f002b;
        public static int wifi_dialog_title = 0x7f0f00bc;
        public static int wifi_dialog_continue = 0x7f0f00bb;
        public static int need_wifi_panel = 0x7f0f00a1;
        public static int success_head = 0x7f0f00ba;
        public static int success_body = 0x7f0f00b9;

        private string() {
        }
    }

    public static final class drawable {
        public static int bg_card = 0x7f070079;
        public static int bg_success_card = 0x7f07007a;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class color {
        public static int bg = 0x7f050022;
        public static int card = 0x7f05002e;
        public static int text_primary = 0x7f05030a;
        public static int text_secondary = 0x7f05030b;
        public static int accent = 0x7f050019;
        public static int button_text = 0x7f05002b;
        public static int success = 0x7f050302;
        public static int success_bg = 0x7f050303;
        public static int error = 0x7f05005d;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;

        private xml() {
        }
    }
}
