/*
 * Hosts the Flutter UI and answers its platform channels for device queries, screen wake, opening
 * a video URL in another app, native casting and picture-in-picture, each through a
 * CastMethodHandler given this activity and its own integer. Casting goes from route lookup
 * (startRouteDiscovery, getCastRoutes, findRouteWithRetry) to castMedia. castMedia builds an
 * ordered list of URL, MIME type and stream type attempts, and loadMediaWithFallback tries them
 * from index 0. For a live stream, castMedia first starts a local HTTP proxy on a background
 * thread. That thread shares proxySocket, proxyStopped, liveSourceUrl and liveListedUrls with
 * stopLiveProxy, which stopCastSession, onDestroy and each new live castMedia call run.
 * Picture-in-picture state in aspectWidth, aspectHeight, isPlaying, showSkipActions and
 * autoEnterPip is read each time buildPipParams runs, and its first call registers the receiver
 * that onDestroy unregisters.
 */
package com.obletro.lumiere

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.WindowManager
import androidx.mediarouter.media.MediaRouter
import app.cast.CastMethodHandler
import app.cast.CastSessionListener
import app.cast.CastStartTask
import app.cast.LoadResultListener
import app.cast.MediaRouterCallbackImpl
import app.cast.NativeCastLoadAttempt
import app.cast.NativeCastRequest
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import receiver.PipBroadcastReceiver
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.max
import player.bridge.PlayerPlugin

class MainActivity : FlutterActivity() {

    companion object {
        const val DEFAULT_FLAGS = 0

        /**
         * This swaps the last extension in the path for "m3u8", e.g. /live/7.ts becomes
         * /live/7.m3u8. It returns null when the last path segment has no extension or when the
         * result equals the input.
         */
        fun toM3u8Url(url: String): String? {
            val uri = Uri.parse(url)
            val path = uri.path ?: return null
            val dotIndex = path.lastIndexOf('.')
            // A dot before the last slash or at the very end gives null: /live/7 (dot index -1),
            // /a.b/c (dot 2, slash 4) and /live/7. all return null.
            if (dotIndex <= path.lastIndexOf('/') || dotIndex == path.length - 1) return null
            // Only the path is replaced, so scheme, host and query carry over; uri.path is the
            // decoded path and Uri.Builder.path encodes it again as needed.
            return uri.buildUpon()
                .path(path.substring(0, dotIndex + 1) + "m3u8")
                .build()
                .toString()
                .takeIf { it != url }
        }

        /**
         * When mimeType is null only the data is set, so the intent matches handlers of the bare
         * URL; otherwise setDataAndType is needed, because setting data alone clears any type. The
         * read grant matters only for content URIs.
         */
        fun buildViewIntent(url: String, mimeType: String?): Intent {
            val intent = Intent(Intent.ACTION_VIEW)
            if (mimeType == null) {
                intent.data = Uri.parse(url)
            } else {
                intent.setDataAndType(Uri.parse(url), mimeType)
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(Intent.EXTRA_TITLE, "SublimeTV")
            return intent
        }

        /**
         * Sends one whole HTTP/1.1 response with an exact Content-Length and Connection: close.
         * The wildcard CORS headers let a browser-based client read it from another origin, and
         * no-store keeps the rewritten playlist from being cached. It flushes but does not close;
         * the caller's use block closes the socket.
         */
        fun writeResponse(socket: Socket, status: String, contentType: String, body: ByteArray) {
            val out = BufferedOutputStream(socket.getOutputStream())
            val header = "HTTP/1.1 $status\r\nContent-Type: $contentType\r\nContent-Length: ${body.size}" +
                "\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Headers: *\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n"
            out.write(header.toByteArray(Charsets.UTF_8))
            out.write(body)
            out.flush()
        }

        @JvmStatic
        fun routeMatches(route: MediaRouter.RouteInfo, request: NativeCastRequest): Boolean {
            if (route.id == request.routeId) return true
            val routeName = request.routeName?.trim()
            if (routeName.isNullOrEmpty()) return false
            return route.name.trim() == routeName
        }

        /**
         * Shared by playlist and segment fetches: 8 s to connect, 15 s per read, and a fixed
         * media-player User-Agent. HttpURLConnection follows redirects only within the same
         * protocol.
         */
        fun openConnection(url: String): HttpURLConnection {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 8000
            connection.readTimeout = 15000
            connection.setRequestProperty("User-Agent", "VLC/3.0.18 LibVLC/3.0.18")
            connection.setRequestProperty("Accept", "*/*")
            return connection
        }
    }

    /**
     * Each name must equal the channel name used on the Dart side, since a MethodChannel is paired
     * by name over the messenger.
     */
    val openWithChannel = "com.obletro.lumiere/open_with"
    val pipChannel = "com.obletro.lumiere/pip"
    val deviceChannel = "com.obletro.lumiere/device"
    val nativeCastChannel = "com.obletro.lumiere/native_cast"
    val screenAwakeChannel = "com.obletro.lumiere/screen_awake"
    /**
     * These strings serve both as the actions the PiP receiver filters on and as the actions of
     * the PendingIntents behind the PiP buttons.
     */
    val pipPlayPauseAction = "com.obletro.lumiere.PIP_PLAY_PAUSE"
    val pipRewindAction = "com.obletro.lumiere.PIP_REWIND"
    val pipForwardAction = "com.obletro.lumiere.PIP_FORWARD"
    /**
     * Main-looper handler; findRouteWithRetry uses it to poll for a Cast route every 500 ms.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    var pipMethodChannel: MethodChannel? = null
    @JvmField
    var nativeCastMethodChannel: MethodChannel? = null
    @JvmField
    var autoEnterPip = false
    @JvmField
    var isPlaying = false
    /**
     * Guards against registering pipBroadcastReceiver twice and tells onDestroy whether it must
     * unregister it.
     */
    var pipReceiverRegistered = false
    /**
     * Aspect values start at 16:9; buildPipParams treats any value below 1 as 1 before reducing
     * the ratio.
     */
    @JvmField
    var aspectWidth = 16
    @JvmField
    var aspectHeight = 9
    @JvmField
    var showSkipActions = true
    @JvmField
    var sessionManagerListener: SessionManagerListener<CastSession>? = null
    @JvmField
    var routeDiscoveryCallback: MediaRouterCallbackImpl? = null
    /**
     * The pending Flutter result of a cast request; reportCastError reads it before
     * clearCastSession sets it to null, so the caller still gets an answer.
     */
    @JvmField
    var castResult: MethodChannel.Result? = null
    @JvmField
    var castRequest: NativeCastRequest? = null
    @JvmField
    var castRouteListener: SessionManagerListener<CastSession>? = null
    @JvmField
    var castSessionClient: RemoteMediaClient? = null
    @JvmField
    var castSessionListener: CastSessionListener? = null
    /**
     * Listening socket of the live proxy; closing it in stopLiveProxy makes the blocked accept
     * throw and ends the proxy thread.
     */
    var proxySocket: ServerSocket? = null
    /**
     * Volatile because stopLiveProxy sets it on one thread while the proxy thread reads it in its
     * accept loop and segment copy loop.
     */
    @Volatile var proxyStopped = false
    /**
     * Upstream playlist served when a request to live.m3u8 carries no u parameter.
     */
    var liveSourceUrl: String? = null
    /**
     * This set is written by the proxy thread and cleared from the caller of stopLiveProxy, so it
     * is synchronized. It holds every segment and variant URL a served playlist has listed.
     */
    private val liveListedUrls: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * Only the pip and native cast channels are kept in fields; onPictureInPictureModeChanged
     * calls Dart through pipMethodChannel. The other channels stay reachable through the
     * messenger, which holds their handlers.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, deviceChannel).setMethodCallHandler(CastMethodHandler(this, 0))
        MethodChannel(messenger, screenAwakeChannel).setMethodCallHandler(CastMethodHandler(this, 1))
        MethodChannel(messenger, openWithChannel).setMethodCallHandler(CastMethodHandler(this, 2))
        nativeCastMethodChannel = MethodChannel(messenger, nativeCastChannel).apply { setMethodCallHandler(CastMethodHandler(this@MainActivity, 3)) }
        pipMethodChannel = MethodChannel(messenger, pipChannel).apply { setMethodCallHandler(CastMethodHandler(this@MainActivity, 4)) }
        flutterEngine.plugins.add(PlayerPlugin())
    }

    /**
     * All cast and proxy cleanup shares one try block, and the receiver is unregistered outside
     * it, so an exception during cast cleanup does not keep the receiver registered.
     */
    override fun onDestroy() {
        try {
            if (isTelevision()) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            routeDiscoveryCallback?.let { listener ->
                MediaRouter.getInstance(this).removeCallback(listener)
            }
            routeDiscoveryCallback = null
            sessionManagerListener?.let { callback ->
                getCastContext().sessionManager.removeSessionManagerListener(callback, CastSession::class.java)
            }
            sessionManagerListener = null
            removeCastListeners()
            clearCastSession()
            stopLiveProxy()
        } catch (e: Exception) {}
        if (pipReceiverRegistered) {
            try { unregisterReceiver(pipBroadcastReceiver) } catch (e: Exception) {}
            pipReceiverRegistered = false
        }
        super.onDestroy()
    }

    /**
     * Called when the user leaves the app, for example by pressing Home. It enters PiP only when
     * Dart opted in through autoEnterPip, PiP is supported (never on TVs) and the activity is not
     * already in PiP.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (autoEnterPip && isPipSupported() && !isInPictureInPictureMode) {
            try {
                enterPictureInPictureMode(buildPipParams().build())
            } catch (e: Exception) {}
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Reports the new mode to Dart as a plain boolean; no result callback is passed.
        pipMethodChannel?.invokeMethod("pipModeChanged", isInPictureInPictureMode, null)
    }

    fun buildPipParams(): PictureInPictureParams.Builder {
        // The receiver is registered lazily on the first build, so the PiP buttons have a live
        // target before any PiP window appears.
        if (!pipReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(pipPlayPauseAction)
                addAction(pipRewindAction)
                addAction(pipForwardAction)
            }
            // API 33 added the receiver-flag overload; not exported keeps other apps from sending
            // these actions, while the app's own PendingIntents still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(pipBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(pipBroadcastReceiver, filter)
            }
            pipReceiverRegistered = true
        }

        val builder = PictureInPictureParams.Builder()
        val rW = if (aspectWidth < 1) 1 else aspectWidth
        val rH = if (aspectHeight < 1) 1 else aspectHeight
        // Reduce the ratio by its greatest common divisor
        var a = Math.abs(rW)
        var b = Math.abs(rH)
        while (b != 0) { val t = a % b; a = b; b = t }
        val gcd = if (a < 1) 1 else a
        val nW = rW / gcd
        val nH = rH / gcd
        val ratio = nW.toDouble() / nH.toDouble()
        // Android accepts PiP aspect ratios only between 100:239 and 239:100 (0.4184… is 100/239),
        // so outside ratios are pinned to the nearest bound. For example, 1920x1080 has gcd 120
        // and gives 16:9, ratio 1.78, which is kept, while 3000x1000 gives 3:1, ratio 3.0, and
        // becomes 239:100.
        val finalRatio = if (ratio > 2.39) Rational(239, 100)
            else if (ratio < 0.41841004184100417) Rational(100, 239)
            else Rational(nW, nH)
        builder.setAspectRatio(finalRatio)
        // Buttons appear in the order rewind, play/pause, forward; with showSkipActions false only
        // play/pause remains. Its icon and label follow isPlaying at build time, so a change shows
        // only once the params are built and applied again.
        val actions = ArrayList<RemoteAction>().apply {
            if (showSkipActions) add(buildPipAction(1, R.drawable.ic_pip_rewind, pipRewindAction, "Reculer 10 s"))
            add(buildPipAction(2, if (isPlaying) R.drawable.ic_pip_pause else R.drawable.ic_pip_play, pipPlayPauseAction, if (isPlaying) "Pause" else "Lecture"))
            if (showSkipActions) add(buildPipAction(3, R.drawable.ic_pip_forward, pipForwardAction, "Avancer 10 s"))
        }
        builder.setActions(actions)
        // Auto-enter exists only from API 31; onUserLeaveHint covers entering PiP on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnterPip)
        }
        return builder
    }

    /**
     * Each button uses its own request code and an explicit package, so the three PendingIntents
     * stay distinct and go only to this app. FLAG_IMMUTABLE is required from API 31 on;
     * FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent.
     */
    fun buildPipAction(
        requestCode: Int, iconRes: Int, action: String, title: String
    ): RemoteAction {
        val icon = Icon.createWithResource(this, iconRes)
        val intent = Intent(action).setPackage(packageName)
        val pi = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return RemoteAction(icon, title, title, pi)
    }

    /**
     * TVs are excluded even when they report the PiP feature.
     */
    fun isPipSupported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !isTelevision() &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    fun isTelevision(): Boolean {
        val pm = packageManager
        return pm.hasSystemFeature("android.software.leanback") ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    /**
     * Built together with the activity but registered only by the first buildPipParams call.
     */
    val pipBroadcastReceiver = PipBroadcastReceiver(6, this)

    fun showVideoChooser(url: String, title: String) {
        val base = buildViewIntent(url, "video/*")
        val videoAppClasses = HashSet<String>()
        queryActivities(base).forEach { resolve ->
            resolve.activityInfo?.let { info ->
                ComponentName(info.packageName, info.name).flattenToShortString()
            }?.let { videoAppClasses.add(it) }
        }
        // null means no type, so handlers of the bare URL, such as browsers, are also queried.
        val mimeTypes = listOf(
            "video/*",
            "application/vnd.apple.mpegurl",
            "application/x-mpegURL",
            "audio/x-mpegurl",
            "video/mp2t",
            null,
        )
        val seenComponents = LinkedHashSet<String>()
        // Only the first MIME variant that resolves a component is kept for it, and that intent is
        // made explicit with the component and package. For example, an app that answers only
        // application/x-mpegURL becomes one extra target carrying that type.
        val initial = mimeTypes.flatMap { type ->
            val intent = buildViewIntent(url, type)
            queryActivities(intent).mapNotNull { resolve ->
                val info = resolve.activityInfo ?: return@mapNotNull null
                val component = ComponentName(info.packageName, info.name)
                val key = component.flattenToShortString()
                if (!seenComponents.add(key)) return@mapNotNull null
                Intent(intent).apply {
                    this.component = component
                    setPackage(info.packageName)
                }
            }
        }.filter { intent ->
            intent.component?.flattenToShortString()?.let { it !in videoAppClasses } ?: false
        }
        // NEW_TASK lets the chooser start as its own task; EXTRA_INITIAL_INTENTS is added only
        // when extra targets exist.
        val chooser = Intent.createChooser(base, title).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (initial.isNotEmpty()) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toTypedArray())
            }
        }
        startActivity(chooser)
    }

    /**
     * MATCH_DEFAULT_ONLY limits results to activities with CATEGORY_DEFAULT, the ones an implicit
     * startActivity can reach. API 33 replaced the int-flag overload with ResolveInfoFlags.
     */
    fun queryActivities(intent: Intent): List<ResolveInfo> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            )
        }
        @Suppress("DEPRECATION")
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    }

    /**
     * deadline is an absolute time from System.currentTimeMillis. Each attempt looks up routes
     * again; when none matches before the deadline, a CastStartTask with the same request,
     * deadline and callbacks is posted 500 ms later.
     */
    fun findRouteWithRetry(
        request: NativeCastRequest, deadline: Long,
        onFound: (MediaRouter.RouteInfo) -> Unit, onTimeout: () -> Unit,
    ) {
        val routes = getCastRoutes()
        // A route whose id matches anywhere in the list wins over an earlier route that only
        // matches by name.
        val route = routes.firstOrNull { it.id == request.routeId }
            ?: routes.firstOrNull { routeMatches(it, request) }
        if (route != null) { onFound(route); return }
        // The deadline is checked only after the lookup, so a route that shows up on the last poll
        // is still found.
        if (System.currentTimeMillis() >= deadline) { onTimeout(); return }
        val task = CastStartTask(this, request, deadline, onFound, onTimeout)
        mainHandler.postDelayed(task, 500L)
    }

    /**
     * Returns an empty list when the Cast context has no merged selector. Disabled routes, the
     * router's default route and routes outside the selector are dropped, and distinctBy keeps the
     * first route for each id.
     */
    fun getCastRoutes(): List<MediaRouter.RouteInfo> {
        val selector = getCastContext().mergedSelector ?: return emptyList()
        val router = MediaRouter.getInstance(this)
        return router.routes
            .filter { route ->
                route.isEnabled && route !== router.defaultRoute && route.matchesSelector(selector)
            }
            .distinctBy { it.id }
    }

    /**
     * Throws IllegalStateException when no selector exists. The callback is added only once, with
     * active scanning and discovery requested, and onDestroy removes it.
     */
    fun startRouteDiscovery(): MediaRouter {
        val castContext = getCastContext()
        val router = MediaRouter.getInstance(this)
        val selector = castContext.mergedSelector
            ?: throw IllegalStateException("Cast route selector is unavailable")
        if (routeDiscoveryCallback == null) {
            val callback = MediaRouterCallbackImpl()
            routeDiscoveryCallback = callback
            router.addCallback(
                selector,
                callback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
            )
        }
        return router
    }

    fun getCastContext(): CastContext =
        CastContext.getSharedInstance(this)

    /**
     * Fails at once with MEDIA_CLIENT when the session has no media client; otherwise the outcome
     * goes to result through loadMediaWithFallback.
     */
    fun castMedia(
        session: CastSession,
        request: NativeCastRequest,
        result: MethodChannel.Result,
    ) {
        val client = session.remoteMediaClient ?: run {
            result.error("MEDIA_CLIENT", "Cast media client is unavailable", null)
            return
        }

        var proxyUrl: String? = null
        if (request.streamType == "LIVE") {
            val url = request.streamUrl
            stopLiveProxy()
            // Picks the first IPv4, non-loopback address of any interface that is up and not
            // loopback. With no such address, no proxy starts and casting begins with the upstream
            // URLs.
            val phoneIp = NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.asSequence() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress
            if (phoneIp != null) {
                // Port 0 lets the system pick any free port, which baseUrl then carries.
                val serverSocket = ServerSocket(0)
                proxySocket = serverSocket
                liveSourceUrl = toM3u8Url(url) ?: url
                // Reset after the stopLiveProxy call above set it to true; without this the new
                // thread would exit at once.
                proxyStopped = false
                val baseUrl = "http://$phoneIp:${serverSocket.localPort}/sublime-cast"
                // Local HTTP proxy serving the rewritten live playlist and its segments to the receiver
                thread(name = "SublimeCastLiveProxy") {
                    while (!proxyStopped) {
                        val connection = try {
                            serverSocket.accept()
                        } catch (e: Exception) {
                            // accept throws once stopLiveProxy closes the socket, which ends the
                            // thread.
                            break
                        }
                        try {
                            connection.use { socket ->
                                val requestLine = socket.getInputStream().bufferedReader().readLine() ?: return@use
                                val target = Uri.parse(requestLine.split(" ").getOrNull(1) ?: return@use)
                                val requestedUrl = target.getQueryParameter("u")
                                // A segment or variant playlist is proxied only if its exact URL
                                // appeared in a playlist this proxy served. getQueryParameter
                                // decodes the value that Uri.encode wrote.
                                if (target.path == "/sublime-cast/live.m3u8" &&
                                    (requestedUrl == null || requestedUrl in liveListedUrls)
                                ) {
                                    serveLivePlaylist(socket, baseUrl, requestedUrl ?: liveSourceUrl)
                                } else if (target.path == "/sublime-cast/seg" && requestedUrl != null &&
                                    requestedUrl in liveListedUrls
                                ) {
                                    proxySegment(socket, requestedUrl)
                                }
                            }
                        } catch (e: Exception) {}
                    }
                }
                proxyUrl = "$baseUrl/live.m3u8"
            }
        }

        val candidates = ArrayList<String>()
        val rawUrl = request.streamUrl
        val guessedHlsUrl = toM3u8Url(rawUrl)
        if (proxyUrl != null) candidates.add(proxyUrl)
        if (request.streamType == "LIVE" && guessedHlsUrl != null && guessedHlsUrl !in candidates) {
            candidates.add(guessedHlsUrl)
        }
        candidates.add(rawUrl)
        if (guessedHlsUrl != null && guessedHlsUrl !in candidates) {
            candidates.add(guessedHlsUrl)
        }
        // Live candidates are tried first as LIVE and then as BUFFERED; everything else only as
        // BUFFERED.
        val streamTypes = if (request.streamType == "LIVE") listOf("LIVE", "BUFFERED") else listOf("BUFFERED")
        val attempts = ArrayList<NativeCastLoadAttempt>()
        for (candidate in candidates) {
            val mimeHint = request.contentType
            // Only the lowercased path picks the MIME list, so a query string such as ?token=…
            // does not hide a .m3u8 ending.
            val urlPath = (Uri.parse(candidate).path ?: candidate).lowercase(Locale.ROOT)
            val headerMimes = ArrayList<String>()
            when {
                urlPath.endsWith(".m3u8") -> {
                    headerMimes.addAll(
                        listOf(
                            "application/x-mpegURL",
                            "application/vnd.apple.mpegurl",
                            "application/x-mpegurl",
                            "audio/x-mpegurl"
                        )
                    )
                }
                urlPath.endsWith(".mp4") -> {
                    headerMimes.add(mimeHint)
                    headerMimes.add("video/mp4")
                }
                urlPath.endsWith(".ts") -> {
                    headerMimes.add(mimeHint)
                    headerMimes.addAll(
                        listOf("video/mp2t", "application/vnd.apple.mpegurl", "application/x-mpegURL")
                    )
                }
                else -> headerMimes.add(mimeHint)
            }
            headerMimes.add("video/*")
            // toSet keeps the order of first appearance, so a hint equal to video/mp4 is tried
            // once, at its first position.
            val uniqueMimes = headerMimes.toSet().toList()
            for (streamType in streamTypes) {
                for (mimeType in uniqueMimes) {
                    // Attempts run candidate by candidate, stream type, then MIME type. For the
                    // proxy URL that is 5 MIME types times 2 stream types, 10 attempts; the last
                    // argument marks the ones that use the proxy. An attempt that already equals
                    // one in the list is skipped.
                    val attempt = NativeCastLoadAttempt(candidate, mimeType, streamType, candidate == proxyUrl)
                    if (attempt !in attempts) attempts.add(attempt)
                }
            }
        }
        loadMediaWithFallback(client, request, result, attempts, 0, null)
    }

    fun loadMediaWithFallback(
        client: RemoteMediaClient,
        request: NativeCastRequest,
        result: MethodChannel.Result,
        attempts: ArrayList<NativeCastLoadAttempt>,
        index: Int,
        lastLoadError: String?,
    ) {
        // Past the last attempt, the session is stopped and the error details list every attempted
        // URL with its type and stream type, one per line.
        val attempt = attempts.getOrNull(index) ?: run {
            stopCastSession(null)
            result.error(
                "LOAD",
                lastLoadError ?: "Cast media load failed",
                attempts
                    .joinToString("\n") { "${it.url} (${it.contentType}, ${it.streamType})" }
            )
            return
        }
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        metadata.putString(MediaMetadata.KEY_TITLE, request.title)
        // A blank or null poster gives no image; a poster URL that WebImage rejects is dropped
        // without failing the load.
        val imageUrl = request.posterUrl?.takeIf { !it.isBlank() }
        if (imageUrl != null) {
            try {
                metadata.addImage(WebImage(Uri.parse(imageUrl)))
            } catch (e: Exception) {}
        }
        val mediaInfo = MediaInfo.Builder(attempt.url)
            .setStreamType(if (attempt.streamType == "LIVE") {
                MediaInfo.STREAM_TYPE_LIVE
            } else {
                MediaInfo.STREAM_TYPE_BUFFERED
            })
            .setContentType(attempt.contentType)
            .setMetadata(metadata)
            .build()
        // Starts playback from position 0 at normal speed.
        val loadRequest = MediaLoadRequestData.Builder()
            .setMediaInfo(mediaInfo)
            .setAutoplay(true)
            .setCurrentTime(0)
            .setPlaybackRate(1.0)
            .build()

        // A call that throws moves straight to the next index with that error message; the
        // asynchronous outcome goes to LoadResultListener, which gets the same attempts list and
        // index.
        try {
            client.load(loadRequest)
                .setResultCallback(LoadResultListener(attempt, this, client, result, request, attempts, index))
        } catch (e: Exception) {
            loadMediaWithFallback(
                client, request, result,
                attempts, index + 1,
                e.message ?: "Cast media load failed"
            )
        }
    }

    fun seekCast(
        positionMs: Long,
        result: MethodChannel.Result,
    ) {
        try {
            val session = getCastContext().sessionManager.currentCastSession
            val client = session?.remoteMediaClient
            if (client == null) {
                result.error("MEDIA_CLIENT", "Cast media client is unavailable", null)
                return
            }
            // Negative positions are clamped to 0 before seeking.
            client.seek(MediaSeekOptions.Builder().setPosition(max(0L, positionMs)).build())
            result.success(null)
        } catch (e: Exception) {
            result.error("CONTROL", e.message ?: "Cast seek failed", null)
        }
    }

    /**
     * result is null when called internally, as from loadMediaWithFallback and reportCastError.
     * The live proxy is stopped whether or not ending the session throws.
     */
    fun stopCastSession(result: MethodChannel.Result?) {
        try {
            val castContext = getCastContext()
            val session = castContext.sessionManager.currentCastSession
            if (session != null) {
                try {
                    session.remoteMediaClient?.stop()
                } catch (e: Exception) {}
            }
            // true also asks the receiver to stop casting, not just disconnects this sender.
            castContext.sessionManager.endCurrentSession(true)
            stopLiveProxy()
            result?.success(null)
        } catch (e: Exception) {
            stopLiveProxy()
            result?.error("STOP", e.message ?: "Could not stop Cast session", null)
        }
    }

    /**
     * castResult is read before clearCastSession sets it to null; otherwise the pending Flutter
     * call would never be answered.
     */
    fun reportCastError(code: String, message: String?) {
        val result = castResult
        clearCastSession()
        stopCastSession(null)
        result?.error(code, message, null)
    }

    fun removeCastListeners() {
        val client = castSessionClient
        val listener = castSessionListener
        // Unregisters only when both client and listener exist, but always clears both fields.
        if (client != null && listener != null) {
            try {
                client.unregisterCallback(listener)
            } catch (e: Exception) {}
        }
        castSessionClient = null
        castSessionListener = null
    }

    fun clearCastSession() {
        castRouteListener?.let { listener ->
            try {
                getCastContext().sessionManager.removeSessionManagerListener(listener, CastSession::class.java)
            } catch (e: Exception) {}
        }
        castRouteListener = null
        castRequest = null
        castResult = null
    }

    /**
     * Setting the flag first also ends any proxySegment copy loop at its next check. Clearing
     * liveListedUrls makes later requests for earlier URLs get no response, and closing the socket
     * ends the accept loop.
     */
    fun stopLiveProxy() {
        proxyStopped = true
        liveSourceUrl = null
        liveListedUrls.clear()
        try { proxySocket?.close() } catch (e: Exception) {}
        proxySocket = null
    }

    // Rewrites every media line of the source playlist so it is fetched through this proxy. A
    // master playlist's variants are served as playlists, so their own lines are rewritten too.
    fun serveLivePlaylist(socket: Socket, baseUrl: String, sourceUrl: String?) {
        // liveSourceUrl is null once stopLiveProxy has run, so a late first request gets a 404.
        if (sourceUrl == null) {
            writeResponse(socket, "404 Not Found", "text/plain", "No source".toByteArray(Charsets.UTF_8))
            return
        }
        // When the upstream answers with an error status, reading inputStream throws; the
        // exception leaves this method and the proxy thread closes the socket without a response.
        val connection = openConnection(sourceUrl)
        try {
            val playlist = String(BufferedInputStream(connection.inputStream).readBytes(), Charsets.UTF_8)
            // Read after the body, so relative lines resolve against the URL the connection ended
            // at after any redirects it followed.
            val playlistUrl = connection.url
            val builder = StringBuilder()
            var variantNext = false
            // Trimming also strips the \r of CRLF playlists, and blank lines are kept.
            for (rawLine in playlist.split("\n")) {
                val line = rawLine.trim()
                if (line.isEmpty()) {
                    builder.append("\n")
                    continue
                }
                if (line.startsWith("#")) {
                    // Only the URI line right after #EXT-X-STREAM-INF is a variant playlist; it is
                    // sent to live.m3u8 so its own lines get rewritten too.
                    if (line.startsWith("#EXT-X-STREAM-INF")) variantNext = true
                    builder.append(line)
                    builder.append("\n")
                    continue
                }
                val absoluteUrl = try {
                    URL(playlistUrl, line).toString()
                } catch (e: Exception) {
                    line
                }
                // Listed before the rewritten playlist is sent, so the receiver's requests that
                // follow find the URL.
                liveListedUrls.add(absoluteUrl)
                builder.append(if (variantNext) "$baseUrl/live.m3u8?u=" else "$baseUrl/seg?u=")
                variantNext = false
                // Uri.encode escapes ':' and '/' too, so the whole URL fits in the u query value.
                builder.append(Uri.encode(absoluteUrl))
                builder.append("\n")
            }
            writeResponse(
                socket,
                "200 OK",
                "application/vnd.apple.mpegurl",
                builder.toString().toByteArray(Charsets.UTF_8)
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The 200 status line goes out before the upstream body is read, so an upstream failure
     * afterward only cuts the response short. Content-Type is always video/mp2t, and with no
     * Content-Length the end of the body is marked by closing the connection.
     */
    fun proxySegment(socket: Socket, url: String) {
        val connection = openConnection(url)
        try {
            val out = BufferedOutputStream(socket.getOutputStream())
            out.write(
                "HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nAccess-Control-Allow-Origin: *\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n"
                    .toByteArray(Charsets.UTF_8)
            )
            out.flush()
            // Copies in 64 KiB chunks until the upstream ends or stopLiveProxy sets proxyStopped.
            BufferedInputStream(connection.inputStream).use { input ->
                val buffer = ByteArray(65536)
                while (!proxyStopped) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    out.write(buffer, 0, read)
                }
                out.flush()
            }
        } catch (e: Exception) {
        } finally {
            connection.disconnect()
        }
    }

}
