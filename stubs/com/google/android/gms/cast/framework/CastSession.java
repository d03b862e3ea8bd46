// Stand-in for the Cast framework's CastSession: a session whose receiver is driven by a
// RemoteMediaClient.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession(String routeId) {
        super(routeId);
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }

    /** The outcome of a receiver-application call (such as joinApplication): connected only if it succeeded. */
    public void handleApplicationResult(Y2.TaskHandle task, String method) {
        connected = task.successful;
    }
}
