package com.easy.facebook.android.facebook;

/**
 * Stand-in for the social sign-in SDK (not served on any registry here): the listener that the
 * login manager calls. loginSuccess hands on a session; logoutSuccess and loginFail report an
 * ended or failed login.
 */
public interface LoginListener {

    void loginSuccess(Facebook session);

    void logoutSuccess();

    void loginFail();
}
