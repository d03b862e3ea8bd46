// Stand-in for the Cast framework's SessionManager: selecting a Cast route starts a session on it
// (a route whose startError the host set fails to start with that code).
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CastSession currentSession;

    SessionManager(MediaRouter router, androidx.mediarouter.media.MediaRouteSelector selector) {
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.matchesSelector(selector)) startSession(route);
            }
        }, 0);
    }

    /**
     * sessionClass is ignored, so each listener hears every session, unlike the Cast framework,
     * which notifies only listeners registered for that session's class.
     */
    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (!listeners.contains(listener)) listeners.add((SessionManagerListener<Session>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) return;
        for (SessionManagerListener<Session> listener : listeners) listener.onSessionEnding(session);
        if (stopCasting) session.getRemoteMediaClient().stop();
        session.connected = false;
        currentSession = null;
        for (SessionManagerListener<Session> listener : listeners) listener.onSessionEnded(session, 0);
    }

    void startSession(MediaRouter.RouteInfo route) {
        endCurrentSession(false);
        CastSession session = new CastSession(route.getId());
        for (SessionManagerListener<Session> listener : listeners) listener.onSessionStarting(session);
        // The receiver answers asynchronously, as a real one does over the network.
        if (route.silent) return;
        handler.post(() -> {
            if (route.startError != 0) {
                for (SessionManagerListener<Session> listener : listeners) listener.onSessionStartFailed(session, route.startError);
                return;
            }
            session.connected = true;
            currentSession = session;
            for (SessionManagerListener<Session> listener : listeners) listener.onSessionStarted(session, session.getSessionId());
        });
    }
}
