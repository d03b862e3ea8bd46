package app.cast;

import androidx.mediarouter.media.MediaRouter;

/** The route discovery callback: while it is added, the router scans for Cast devices. */
public final class MediaRouterCallbackImpl extends MediaRouter.Callback {
}
