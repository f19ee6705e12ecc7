package com.easy.facebook.android.apicall;

import com.easy.facebook.android.data.User;
import com.easy.facebook.android.facebook.Facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the social sign-in SDK's graph client (not served on any registry here). It answers
 * for the one local stand-in account of the login manager, and keeps posted statuses in memory
 * instead of sending them.
 */
public class GraphApi {

    /** Statuses posted in this process, oldest first. */
    public static final List<String> postedStatuses = new ArrayList<>();

    private final Facebook session;

    /** Throws when the session holds no token, as a graph call without a login fails. */
    public GraphApi(Facebook session) {
        if (session == null || session.uid() == null) {
            throw new IllegalStateException("no session");
        }
        this.session = session;
    }

    /** The signed-in user. */
    public User getMyAccountInfo() {
        return new User(session.uid(), "Sailor");
    }

    /** Posts a status for the signed-in user. */
    public void setStatus(String status) {
        synchronized (postedStatuses) {
            postedStatuses.add(status);
        }
    }
}
