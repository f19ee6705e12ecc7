package com.easy.facebook.android.facebook;

/** Stand-in for the social sign-in SDK's session: the access token, its expiry and the user id. */
public class Facebook {

    final String accessToken;
    final String expiresIn;
    final String uid;

    Facebook(String accessToken, String expiresIn, String uid) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.uid = uid;
    }

    /** The signed-in user's id, or null when the session holds no token. */
    public String uid() {
        return accessToken == null || accessToken.isEmpty() ? null : uid;
    }
}
