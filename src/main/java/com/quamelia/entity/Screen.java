package com.quamelia.entity;

public class Screen {

    private static final String incorrectText = "";
    private static final String forgotPasswordUrl = "https://www.union-portal.example/index_app.cfm?zone=/quamelia/forgot_password.cfm";

    public static String getIncorrectText() {
        return incorrectText;
    }

    public static String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }
}
