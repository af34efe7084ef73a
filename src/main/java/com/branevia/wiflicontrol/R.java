package com.branevia.wiflicontrol;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int btn_cancel=0x7f020001;
        public static final int btn_connection=0x7f020002;
        public static final int btn_demo=0x7f020003;
        public static final int btn_ok=0x7f020004;
        public static final int connection_bg=0x7f020005;
        public static final int connection_btn_click=0x7f020006;
        public static final int connection_btn_normal=0x7f020007;
        public static final int demo_btn_click=0x7f020008;
        public static final int demo_btn_normal=0x7f020009;
        public static final int dialog_cancel_click=0x7f02000a;
        public static final int dialog_cancel_normal=0x7f02000b;
        public static final int dialog_ok_click=0x7f02000c;
        public static final int dialog_ok_normal=0x7f02000d;
        public static final int honeycomb_bg=0x7f02000e;
        public static final int honeycomb_pattern=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int recon_tip_bg=0x7f020011;
        public static final int reconnection_bg=0x7f020012;
    }
    public static final class id {
        public static final int aboutInfo=0x7f060002;
        public static final int clientIP=0x7f06000c;
        public static final int clientPORT=0x7f06000d;
        public static final int client_button_no=0x7f06000f;
        public static final int client_button_yes=0x7f06000e;
        public static final int connectionButton=0x7f060004;
        public static final int connectionLayout=0x7f060000;
        public static final int connection_progress=0x7f06000a;
        public static final int demoButton=0x7f060003;
        public static final int layout_root=0x7f06000b;
        public static final int recCancelBtn=0x7f060009;
        public static final int recOKBtn=0x7f060008;
        public static final int reconnectionDialogLayout=0x7f060005;
        public static final int reconnectionMsg=0x7f060007;
        public static final int reconnetionTip=0x7f060006;
        public static final int scrollText=0x7f060001;
    }
    public static final class layout {
        public static final int connection=0x7f030000;
        public static final int reconnection_dialog=0x7f030001;
        public static final int tcp_client=0x7f030002;
    }
    public static final class raw {
        public static final int explosion=0x7f040000;
        public static final int fire=0x7f040001;
    }
    public static final class string {
        public static final int about=0x7f050004;
        public static final int app_name=0x7f050000;
        public static final int reconnection_connection_msg=0x7f050003;
        public static final int reconnection_tip=0x7f050001;
        public static final int reconnection_wait_msg=0x7f050002;
    }
}
