// Stand-in for the Cast framework's Session: a connection to the receiver of one route.
package com.google.android.gms.cast.framework;

public abstract class Session {
    final String routeId;
    boolean connected;

    Session(String routeId) {
        this.routeId = routeId;
    }

    public String getSessionId() {
        return routeId;
    }

    public boolean isConnected() {
        return connected;
    }
}
