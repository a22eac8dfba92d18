package com.syrerio.am.fim.demo;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ibm_icon=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_re_register=0x7f020002;
        public static final int icon=0x7f020003;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f050000;
        public static final int home_app_instance=0x7f050004;
        public static final int home_description=0x7f050002;
        public static final int home_registration_status=0x7f050003;
        public static final int home_title=0x7f050001;
        public static final int linearLayout1=0x7f050008;
        public static final int message=0x7f05000b;
        public static final int profile_button=0x7f050006;
        public static final int profile_last_refreshed=0x7f05000a;
        public static final int profile_last_refreshed_label=0x7f050009;
        public static final int refresh_button=0x7f050007;
        public static final int register_button=0x7f050005;
        public static final int register_edit=0x7f05000d;
        public static final int textView1=0x7f05000c;
        public static final int textView2=0x7f05000f;
        public static final int textView3=0x7f05000e;
    }
    public static final class layout {
        public static final int home=0x7f030000;
        public static final int profile=0x7f030001;
        public static final int register=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int device_id_label=0x7f04000c;
        public static final int empty_registration_code=0x7f040006;
        public static final int home_description=0x7f040013;
        public static final int home_profile_button=0x7f04000f;
        public static final int home_register_button=0x7f040010;
        public static final int home_registration_status=0x7f04000e;
        public static final int home_reset_button=0x7f040011;
        public static final int home_title=0x7f04000d;
        public static final int invalid_registration_code=0x7f040007;
        public static final int missing_registration_code_message=0x7f040005;
        public static final int profile_dialog_message=0x7f04000b;
        public static final int profile_dialog_title=0x7f04000a;
        public static final int profile_last_refreshed=0x7f040014;
        public static final int profile_refresh_button=0x7f040012;
        public static final int register_label=0x7f040001;
        public static final int register_message=0x7f040002;
        public static final int register_url=0x7f040004;
        public static final int register_url_message=0x7f040003;
        public static final int registering_dialog_message=0x7f040009;
        public static final int registering_dialog_title=0x7f040008;
    }
}
