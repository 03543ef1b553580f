/*
 * Gives static read-only access to two fixed strings: an error text and the address of the
 * portal's forgot-password page.
 */
package com.quamelia.entity;

public class Screen {

    private static final String INCORRECT_TEXT = "";
    private static final String FORGOT_PASSWORD_URL = "https://www.union-portal.example/index_app.cfm?zone=/quamelia/forgot_password.cfm";

    public static String getIncorrectText() {
        return INCORRECT_TEXT;
    }

    public static String getForgotPasswordUrl() {
        return FORGOT_PASSWORD_URL;
    }
}
