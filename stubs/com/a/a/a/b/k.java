package com.a.a.a.b;

/** Stand-in for the social sign-in SDK's user: a() the user id, b() the first name. */
public class k {

    private String id;
    private String firstName;

    public k() {
    }

    public k(String id, String firstName) {
        this.id = id;
        this.firstName = firstName;
    }

    public String a() {
        return id;
    }

    public String b() {
        return firstName;
    }
}
