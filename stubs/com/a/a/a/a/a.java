package com.a.a.a.a;

import com.a.a.a.b.k;
import com.a.a.a.d.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the social sign-in SDK's graph client (not served on any registry here). It answers
 * for the one local stand-in account of the login manager, and keeps posted statuses in memory
 * instead of sending them.
 */
public class a {

    /** Statuses posted in this process, oldest first. */
    public static final List<String> postedStatuses = new ArrayList<>();

    private final c session;

    /** Throws when the session holds no token, as a graph call without a login fails. */
    public a(c session) {
        if (session == null || session.uid() == null) {
            throw new IllegalStateException("no session");
        }
        this.session = session;
    }

    /** The signed-in user. */
    public k a() {
        return new k(session.uid(), "Sailor");
    }

    /** Posts a status for the signed-in user. */
    public void b(String status) {
        synchronized (postedStatuses) {
            postedStatuses.add(status);
        }
    }
}
