package com.a.a.a.d;

/**
 * Stand-in for the social sign-in SDK (not served on any registry here): the listener that the
 * login manager calls. a(c) hands on a session; a() and b() report an ended or failed login.
 */
public interface d {

    void a(c session);

    void a();

    void b();
}
