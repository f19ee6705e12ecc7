package com.easy.facebook.android.data;

/** Stand-in for the social sign-in SDK's user: getId() the user id, getFirst_name() the first name. */
public class User {

    private String id;
    private String firstName;

    public User() {
    }

    public User(String id, String firstName) {
        this.id = id;
        this.firstName = firstName;
    }

    public String getId() {
        return id;
    }

    public String getFirst_name() {
        return firstName;
    }
}
