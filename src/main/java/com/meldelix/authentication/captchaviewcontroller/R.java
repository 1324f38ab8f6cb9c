package com.meldelix.authentication.captchaviewcontroller;

public final class R {
    private R() {}

    public static final class id {
        public static final int webview_captcha = 2131165468;

        private id() {
        }
    }

    public static final class layout {
        public static final int fragment_captcha = 2131361822;

        private layout() {
        }
    }
    
}
