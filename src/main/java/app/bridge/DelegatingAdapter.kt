/*
 * Adapts one object, held in target, to many unrelated callback interfaces: each override casts
 * target to the type it needs and forwards the call, so only the methods matching what target
 * holds can run, and any other throws on the cast. Targets include a Flutter TextInputPlugin, an
 * Android Layout, menu and list hosts, a Flutter render view, a video renderer, a Flutter
 * MethodChannel.Result, the main activity and a Sentry serializer. The text-input methods share
 * restartInputPending and lastEditState on the plugin: applyEditingState sets the flag and
 * updateEditingValue clears it after restarting input. The Sentry JSON methods recurse through
 * each other: serializeValue hands containers to serializeCollection or serializeMap, which call
 * serializeValue again for each element.
 */
package app.bridge

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.text.Layout
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.RendererCapabilities
import client.InputTarget
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.obletro.lumiere.MainActivity
import geometry.BoundsAccumulator
import imagedecode.DecoderFactory
import inject.InstanceProvider
import inputhandler.TextInputHandler
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.editing.ListenableEditingState
import io.flutter.plugin.editing.TextInputPlugin
import io.sentry.DateUtils
import io.sentry.EnvelopeSender
import io.sentry.ILogger
import io.sentry.IScopes
import io.sentry.JsonObjectWriter
import io.sentry.JsonSerializable
import io.sentry.SendCachedEnvelopeFireAndForgetIntegration.SendFireAndForget
import io.sentry.SendCachedEnvelopeFireAndForgetIntegration.SendFireAndForgetFactory
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.l_2
import io.sentry.android.core.x_2
import io.sentry.android.replay.util.TextLayout
import io.sentry.hints.i_2
import io.sentry.protocol.Mechanism
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryStackFrame
import io.sentry.protocol.SentryStackTrace
import io.sentry.transport.o_2
import io.sentry.util.JsonSerializationUtils
import io.sentry.util.Objects
import menu.CascadingPopup
import menu.HoverRunnable
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuGroup
import menu.ShowingMenu
import menu.SubMenuGroup
import provider.ValueFactory
import recycler.BoundsCallback
import recycler.ItemLayoutParams
import recycler.LayoutHost
import reflection.ReflectionSerializer
import reply.ReplyListener
import surface.RendererSurface
import surface.RendererView
import textinput.EditState
import textinput.InputConfiguration
import video.FrameListener
import video.VideoRenderer
import widget.MenuHoverListener
import widget.PopupListener
import widget.PopupPresenterHost
import java.io.File
import java.util.Arrays
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicIntegerArray

/**
 * target is public and mutable, and every method casts it again on each call, so it can be swapped
 * between calls as long as the new object matches the interface being invoked.
 */
class DelegatingAdapter(@JvmField var target: Any?) : SendFireAndForgetFactory, TextLayout, SessionManagerListener<CastSession>,
    ValueFactory, BoundsCallback, MenuHoverListener, MenuCallback, PopupListener, ReplyListener,
    TextInputHandler, DecoderFactory, RendererSurface, FrameListener {

    /**
     * Leaves target null, so any forwarding method called before target is assigned fails at its
     * cast.
     */
    constructor() : this(null)

    /**
     * Only kind chooses the target, through createTarget.
     */
    constructor(kind: Int, mode: Boolean) : this(createTarget(kind))

    companion object {
        @JvmField
        var instance: DelegatingAdapter? = null

        // For example 35 ('#') returns true while 43 ('+') returns false, since only digits, '#'
        // and '*' pass.
        @JvmStatic
        fun isDialChar(code: Int): Boolean {
            // '0'-'9' (48-57), '#' (35), '*' (42)
            return code in 48..57 || code == 35 || code == 42
        }

        // Builds a SentryException from a throwable: the package prefix is cut from the class
        // name, so java.lang.IllegalStateException gives type "IllegalStateException" with module
        // "java.lang", and a nested class keeps its "Outer$Inner" form.
        @JvmStatic
        fun toSentryException(
            e: Throwable,
            mechanism: Mechanism?,
            threadId: Long?,
            stackFrames: List<SentryStackFrame>?,
            snapshot: Boolean,
        ): SentryException {
            val javaPackage = e.javaClass.`package`
            var exceptionClassName = e.javaClass.name
            val reason = e.message
            val module = javaPackage?.name

            if (javaPackage != null) {
                exceptionClassName = exceptionClassName.replace(javaPackage.name + ".", "")
            }

            val sentryException = SentryException()
            sentryException.value = reason
            sentryException.module = module
            sentryException.type = exceptionClassName
            sentryException.mechanism = mechanism
            sentryException.threadId = threadId

            // A stack trace is attached only for a non-empty frame list, and snapshot is set only
            // when true, otherwise left at its default.
            if (!stackFrames.isNullOrEmpty()) {
                val stacktrace = SentryStackTrace(stackFrames)
                if (snapshot) {
                    stacktrace.snapshot = true
                }
                sentryException.stacktrace = stacktrace
            }
            return sentryException
        }

        // Maps a kind code to a fresh container; any kind not listed, such as 0, gets an
        // insertion-ordered LinkedHashMap (access order false) with capacity 5 and load factor
        // 1.0.
        @JvmStatic
        private fun createTarget(kind: Int): Any {
            when (kind) {
                3 -> return SparseArray<Any>()
                11 -> return o_2()
                13 -> return holder.ValueHolder(29)
                26 -> return HashMap<Any, Any>()
                23 -> return i_2(21)
            }
            return LinkedHashMap<Any, Any>(5, 1.0f, false)
        }
    }

    /**
     * Reads transform as a column-major 4x4 matrix, with indexes 12 and 13 as translation and 15
     * as w, and fills activeBounds as [minX, maxX, minY, maxY], seeded with the transformed
     * origin.
     */
    fun updateEditableBounds(width: Double, height: Double, transform: DoubleArray) {
        val plugin = target as TextInputPlugin
        val activeBounds = DoubleArray(4)

        // Only translation and scale, no perspective
        val isAffine = transform[3] == 0.0 && transform[7] == 0.0 && transform[15] == 1.0

        activeBounds[0] = transform[12] / transform[15]
        activeBounds[1] = activeBounds[0]
        activeBounds[2] = transform[13] / transform[15]
        activeBounds[3] = activeBounds[2]

        val minMax = BoundsAccumulator()
        minMax.isAffine = isAffine
        minMax.matrix = transform
        minMax.bounds = activeBounds

        // Grow the bounds by the remaining corners of the editable rect
        minMax.inspect(width, 0.0)
        minMax.inspect(width, height)
        minMax.inspect(0.0, height)

        // Bounds are in logical pixels; multiplying by density gives physical pixels. Left and top
        // truncate and right and bottom round up, so at density 2.75, x from 10.3 to 50.1 becomes
        // left 28 and right 138, never clipping the editable.
        val density = plugin.view.context.resources.displayMetrics.density.toDouble()

        plugin.lastClientRect = Rect(
            (activeBounds[0] * density).toInt(),
            (activeBounds[2] * density).toInt(),
            Math.ceil(activeBounds[1] * density).toInt(),
            Math.ceil(activeBounds[3] * density).toInt()
        )
    }

    /**
     * Setting restartInputPending to true makes the next updateEditingValue restart input even if
     * composing text is unchanged.
     */
    fun applyEditingState(requestCode: Int, editingState: InputConfiguration) {
        // Steps run in order: the autofill session ends before the configuration changes, and the
        // plugin's listener is removed from the old editable before that editable is replaced, so
        // the old one cannot report into the new setup.
        val state = target as TextInputPlugin
        state.endAutofillSession()
        state.configuration = editingState
        state.inputTarget = InputTarget(2, requestCode, 5)

        state.editable.removeEditingStateListener(state)
        state.editable = ListenableEditingState(editingState.autofill?.editState, state.view)
        state.updateAutofillConfiguration(editingState)
        state.restartInputPending = true

        if (state.inputTarget.type == 3) {
            state.p = false
        }

        // The caret rect is cleared until the next updateEditableBounds supplies one for the new
        // client.
        state.lastClientRect = null
        // The listener is added only after autofill is configured, so the new editable's changes
        // reach the plugin from here on.
        state.editable.addEditingStateListener(state)
    }

    /**
     * Decides whether the IME must restart by comparing the previous composing region with the new
     * one, then stores the new state and applies it to the editable.
     */
    fun updateEditingValue(editingValue: EditState) {
        val state = target as TextInputPlugin
        val contentView = state.view

        if (!state.restartInputPending) {
            val last = state.lastEditState
            // A comparison needs a non-empty previous composing region; when there is none, the
            // flag keeps whatever applyEditingState left.
            if (last != null && last.composingStart >= 0 && last.composingEnd > last.composingStart) {
                val selectionLength = last.composingEnd - last.composingStart
                // Example: previous "ab" composed at 3..5; new composing at 0..2 with text "ab"
                // gives no restart, "ac" restarts, and a new region of -1..-1 (length 0) differs
                // in length and restarts.
                if (selectionLength != editingValue.composingEnd - editingValue.composingStart) {
                    state.restartInputPending = true
                } else {
                    var changed = false
                    for (i in 0 until selectionLength) {
                        if (last.text[i + last.composingStart] != editingValue.text[i + editingValue.composingStart]) {
                            changed = true
                            break
                        }
                    }
                    state.restartInputPending = changed
                }
            }
        }

        // lastEditState is updated before the editable so the next call compares against this
        // value.
        state.lastEditState = editingValue
        state.editable.setEditingState(editingValue)

        if (state.restartInputPending) {
            state.imm.restartInput(contentView)
            // The flag is cleared after restarting, so one armed restart fires once.
            state.restartInputPending = false
        }
    }

    /**
     * Reports Media3 format support for images: 4 is handled, 1 is unsupported subtype, 0 is
     * unsupported type. Non-image MIME types get 0.
     */
    fun getFormatSupport(format: Format): Int {
        val mimeType = format.sampleMimeType
        if (mimeType != null && MimeTypes.isImage(mimeType)) {
            val sdkInt = Util.SDK_INT
            when (format.sampleMimeType) {
                "image/avif" -> if (sdkInt >= 34) {
                    return RendererCapabilities.create(4, 0, 0, 0)
                }
                "image/heic", "image/heif" -> if (sdkInt >= 26) {
                    return RendererCapabilities.create(4, 0, 0, 0)
                }
                "image/jpeg", "image/webp", "image/bmp", "image/png" -> return RendererCapabilities.create(4, 0, 0, 0)
            }
            return RendererCapabilities.create(1, 0, 0, 0)
        }
        return RendererCapabilities.create(0, 0, 0, 0)
    }

    /**
     * Answers the pending Flutter call with error code "sqlite_error", the SQL as the message and
     * the exception as details.
     */
    override fun reportSqliteError(exception: Any?, sql: String) {
        val observer = target as MethodChannel.Result
        observer.error("sqlite_error", sql, exception)
    }

    /**
     * Writes any value as JSON through a chain of type checks. JsonSerializable is tested before
     * Collection and Map, so a type that is both uses its own serializer.
     */
    fun serializeValue(writer: JsonObjectWriter, logger: ILogger, `object`: Any?) {
        if (`object` == null) {
            writer.nullValue()
            return
        }
        if (`object` is Char) {
            writer.value(`object`.toString())
            return
        }
        if (`object` is String) {
            writer.value(`object`)
            return
        }
        if (`object` is Boolean) {
            writer.value(`object`)
            return
        }
        if (`object` is Number) {
            writer.value(`object`)
            return
        }
        // On a conversion failure, Date and TimeZone write null, so the surrounding JSON stays
        // well formed.
        if (`object` is java.util.Date) {
            try {
                writer.value(DateUtils.getTimestamp(`object`))
            } catch (e: Exception) {
                logger.log(SentryLevel.ERROR, "Error when serializing Date", e)
                writer.nullValue()
            }
            return
        }
        if (`object` is java.util.TimeZone) {
            try {
                writer.value(`object`.id)
            } catch (e: Exception) {
                logger.log(SentryLevel.ERROR, "Error when serializing TimeZone", e)
                writer.nullValue()
            }
            return
        }
        if (`object` is JsonSerializable) {
            `object`.serialize(writer, logger)
            return
        }
        if (`object` is Collection<*>) {
            `object`.let { serializeCollection(writer, logger, it) }
            return
        }
        if (`object`.javaClass.isArray) {
            // Wraps the array as a list so elements go through the same recursive path as
            // collections.
            serializeCollection(writer, logger, Arrays.asList(*(`object` as Array<Any?>)))
            return
        }
        if (`object` is Map<*, *>) {
            serializeMap(writer, logger, `object`)
            return
        }
        if (`object` is Locale) {
            writer.value(`object`.toString())
            return
        }
        if (`object` is AtomicIntegerArray) {
            `object`.let { serializeCollection(writer, logger, JsonSerializationUtils.atomicIntegerArrayToList(it)) }
            return
        }
        if (`object` is AtomicBoolean) {
            writer.value(`object`.get())
            return
        }
        if (`object` is java.net.URI || `object` is java.net.InetAddress || `object` is java.util.UUID || `object` is java.util.Currency) {
            writer.value(`object`.toString())
            return
        }
        if (`object` is java.util.Calendar) {
            // A Calendar becomes a map of its fields and is written as a JSON object.
            serializeMap(writer, logger, JsonSerializationUtils.calendarToMap(`object`))
            return
        }
        if (`object`.javaClass.isEnum) {
            writer.value(`object`.toString())
            return
        }
        // Last resort: target must be a ReflectionSerializer. If it is not, the failed cast is
        // caught like any other error and "[OBJECT]" is written in place of the value.
        try {
            val serializable = (target as ReflectionSerializer).toSerializable(logger, `object`)
            // The converted value goes back through serializeValue, so its nested parts get the
            // same type handling.
            serializeValue(writer, logger, serializable)
        } catch (e: Exception) {
            logger.log(SentryLevel.ERROR, "Failed serializing unknown object.", e)
            writer.value("[OBJECT]")
        }
    }

    /**
     * beginArray writes '[', and it pairs with the ']' that endArray writes at the end.
     */
    fun serializeCollection(writer: JsonObjectWriter, logger: ILogger, collection: Collection<*>) {
        // Opens a JSON array on the writer
        writer.beginArray()
        // Each element recurses, so nested lists or maps come out as nested JSON.
        for (item in collection) {
            serializeValue(writer, logger, item)
        }
        writer.endArray()
    }

    /**
     * Only String keys are written; others are skipped, so {1:"a", "b":2} becomes {"b":2}.
     */
    fun serializeMap(writer: JsonObjectWriter, logger: ILogger, map: Map<*, *>) {
        writer.beginObject()
        for (key in map.keys) {
            if (key is String) {
                writer.name(key)
                serializeValue(writer, logger, map[key])
            }
        }
        writer.endObject()
    }

    /**
     * Choosing inside a submenu closes the whole menu tree from its root before the host callback,
     * which may be absent, is told.
     */
    override fun onNodeSelected(menu: MenuGroup, closeAll: Boolean) {
        if (menu is SubMenuGroup) {
            menu.parentMenu.rootMenu().close(false)
        }
        val listener = (target as PopupPresenterHost).callback
        listener?.onNodeSelected(menu, closeAll)
    }

    /**
     * A null node is never selected. A non-null node must be a SubMenuGroup or the cast throws,
     * and without a host callback the answer is false.
     */
    override fun isNodeSelected(node: MenuGroup?): Boolean {
        val host = target as PopupPresenterHost
        if (node == null) {
            return false
        }
        (node as SubMenuGroup).item.javaClass
        val callback = host.callback
        if (callback != null) {
            return callback.isNodeSelected(node)
        }
        return false
    }

    /**
     * Removes only callbacks posted with node as their token, which is how postDelayedNode tags
     * its hover task.
     */
    override fun cancelNodeCallbacks(node: MenuGroup, menuItem: MenuItem) {
        val menuTree = target as CascadingPopup
        menuTree.hoverHandler.removeCallbacksAndMessages(node)
    }

    /**
     * Clears every pending hover task (a null token matches all), finds node among the showing
     * menus by identity, and queues a task carrying the menu that follows it.
     */
    override fun postDelayedNode(node: MenuGroup, item: MenuEntry) {
        val menuTree = target as CascadingPopup
        val handler = menuTree.hoverHandler
        handler.removeCallbacksAndMessages(null)
        val nodes = menuTree.showingMenus
        var nextNode: ShowingMenu? = null
        var currentIndex = -1

        for (i in 0 until nodes.size) {
            if (node === (nodes[i] as ShowingMenu).menu) {
                currentIndex = i
                break
            }
        }

        // A node that is not showing gets no task.
        if (currentIndex == -1) return
        // With menus [A, B, C] showing, hovering in B passes C; hovering in C passes null.
        if (currentIndex + 1 < nodes.size) {
            nextNode = nodes[currentIndex + 1] as ShowingMenu
        }

        // Opens the following menu once the hover has lasted 200 ms
        val delayedTask = HoverRunnable(this, nextNode, item, node, 0)
        // postAtTime uses the uptime clock, so the deadline is built from uptimeMillis, and node
        // is the token that cancelNodeCallbacks uses.
        handler.postAtTime(delayedTask, node, SystemClock.uptimeMillis() + 200L)
    }

    /**
     * Outer top edge including decoration and margin: top 100, decor inset 8 and margin 4 give 88.
     */
    override fun getViewTopOffset(targetView: View): Int {
        val lp = targetView.layoutParams as ItemLayoutParams
        return targetView.top - lp.decorInsets.top - lp.topMargin
    }

    /**
     * Mirrors the top offset: bottom 300, decor inset 6 and margin 2 give 308.
     */
    override fun getViewBottomOffset(targetView: View): Int {
        val lp = targetView.layoutParams as ItemLayoutParams
        return targetView.bottom + lp.decorInsets.bottom + lp.bottomMargin
    }

    /**
     * These methods forward line queries directly to the Android Layout; valid lines run from 0 up
     * to getLineCount() minus one.
     */
    override fun getLineTop(line: Int): Int {
        return (target as Layout).getLineTop(line)
    }

    override fun getLineBottom(line: Int): Int {
        return (target as Layout).getLineBottom(line)
    }

    override fun getLineStart(line: Int): Int {
        return (target as Layout).getLineStart(line)
    }

    override fun getLineCount(): Int {
        return (target as Layout).lineCount
    }

    override fun getLineVisibleEnd(line: Int): Int {
        return (target as Layout).getLineVisibleEnd(line)
    }

    override fun getPrimaryHorizontal(line: Int, offset: Int): Float {
        return (target as Layout).getPrimaryHorizontal(offset)
    }

    override fun getEllipsisCount(line: Int): Int {
        return (target as Layout).getEllipsisCount(line)
    }

    /**
     * Picks the color of the longest ForegroundColorSpan. Plain, non-Spanned text returns null.
     */
    override fun getDominantTextColor(): Int? {
        val layout = target as Layout
        if (layout.text !is Spanned) {
            return null
        }
        val spans = (layout.text as Spanned).getSpans(0, layout.text.length, ForegroundColorSpan::class.java)
        var maxLength = Int.MIN_VALUE
        var color: Int? = null
        for (span in spans) {
            val start = (layout.text as Spanned).getSpanStart(span)
            val end = (layout.text as Spanned).getSpanEnd(span)
            // Detached spans report -1 and are skipped. The strict comparison keeps the first span
            // on a tie, so red over 0..3 loses to blue over 2..10.
            if (start != -1 && end != -1 && end - start > maxLength) {
                maxLength = end - start
                color = span.foregroundColor
            }
        }
        return if (color != null) {
            // OR with 0xFF000000 forces full opacity whatever alpha the span had.
            color or -0x1000000
        } else {
            null
        }
    }

    override fun getParentStart(): Int {
        val container = target as LayoutHost
        return container.topPadding()
    }

    override fun getChildView(index: Int): View {
        val container = target as LayoutHost
        return container.childAt(index)
    }

    /**
     * The end is measured from the top, so height 500 with bottom padding 20 gives 480.
     */
    override fun getParentEnd(): Int {
        val container = target as LayoutHost
        return container.height - container.bottomPadding()
    }

    /**
     * Starts UI-display notifications only if a renderer has been set; with none, nothing is
     * registered.
     */
    override fun onSurfaceAvailable() {
        val renderer = target as RendererView
        if (renderer.flutterRenderer != null) {
            renderer.flutterRenderer!!.addIsDisplayingFlutterUiListener(renderer.uiListener)
        }
    }

    /**
     * Hides the content at alpha 0, detaches the listener and drops the renderer, so
     * onSurfaceAvailable does nothing until setRenderSurface is called again.
     */
    override fun clearSurface() {
        val renderer = target as RendererView
        renderer.contentView.setAlpha(0f)
        if (renderer.flutterRenderer != null) {
            renderer.flutterRenderer!!.removeIsDisplayingFlutterUiListener(renderer.uiListener)
        }
        renderer.flutterRenderer = null
    }

    /**
     * The outgoing renderer gets removeIsDisplayingFlutterUiListener with the listener before the
     * reference changes. The new renderer gets addIsDisplayingFlutterUiListener only in onSurfaceAvailable.
     */
    override fun setRenderSurface(newRenderer: FlutterRenderer?) {
        val renderer = target as RendererView
        if (renderer.flutterRenderer != null) {
            renderer.flutterRenderer!!.removeIsDisplayingFlutterUiListener(renderer.uiListener)
        }
        renderer.flutterRenderer = newRenderer
    }

    /**
     * With an output surface, a task built from the dispatcher, the surface and the
     * elapsedRealtime read at this moment is posted to the dispatcher's handler.
     * firstFrameRendered is set even when no handler exists to post to.
     */
    override fun onSurfaceUpdated() {
        val holder = target as VideoRenderer
        val surface = holder.outputSurface
        if (surface != null) {
            val dispatcher = holder.eventDispatcher
            val handler = dispatcher.handler
            if (handler != null) {
                val elapsedRealtime = SystemClock.elapsedRealtime()
                handler.post(x_2(dispatcher, surface, elapsedRealtime))
            }
            holder.firstFrameRendered = true
        }
    }

    /**
     * Counters change only while an output surface exists.
     */
    override fun onSurfaceDestroyed() {
        val holder = target as VideoRenderer
        val surface = holder.outputSurface
        if (surface != null) {
            holder.updateDroppedCounters(0, 1)
        }
    }

    /**
     * Both arguments must be non-null, or requireNonNull throws. The cache path comes from the
     * target's own options, not the options argument, and a missing path yields null after an
     * error log.
     */
    override fun create(hub: IScopes, options: SentryOptions): SendFireAndForget? {
        Objects.requireNonNull(hub, "Hub is required")
        Objects.requireNonNull(options, "SentryOptions is required")
        val providerHolder = target as l_2
        val path = providerHolder.options.cacheDirPath
        if (path == null || !hasValidPath(path, options.logger)) {
            options.logger.log(SentryLevel.ERROR, "No cache dir path is defined in options.")
            return null
        }
        val transport = EnvelopeSender(
            hub, options.serializer, options.logger, options.flushTimeoutMillis, options.maxQueueSize
        )
        // The sender is built now, but the directory is read only when the returned task runs.
        return SendFireAndForget { transport.processDirectory(File(path)) }
    }

    /**
     * Yields the package name of the provided Context; a null name becomes a NullPointerException
     * with the message shown.
     */
    override fun get(): Any {
        val wrapper = target as InstanceProvider
        return (wrapper.get() as Context).packageName
            ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
    }

    /**
     * Casts only when both a request and a result are pending; both are held in locals before
     * clearCastSession runs, so castMedia still receives them.
     */
    override fun onSessionStarted(session: CastSession, sessionId: String) {
        val activity = target as MainActivity
        val pendingRequest = activity.castRequest
        if (pendingRequest != null) {
            val pendingResult = activity.castResult
            if (pendingResult != null) {
                activity.clearCastSession()
                activity.castMedia(session, pendingRequest, pendingResult)
            }
        }
    }

    /**
     * The remaining lifecycle stages need no action; only start and resume handle pending work,
     * and only failures report.
     */
    override fun onSessionResuming(session: CastSession, sessionId: String) {
    }

    override fun onSessionEnded(session: CastSession, error: Int) {
    }

    /**
     * Same pending-cast handling as onSessionStarted, so work queued before a resume is sent on
     * the resumed session.
     */
    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        val activity = target as MainActivity
        val pendingRequest = activity.castRequest
        if (pendingRequest != null) {
            val pendingResult = activity.castResult
            if (pendingResult != null) {
                activity.clearCastSession()
                activity.castMedia(session, pendingRequest, pendingResult)
            }
        }
    }

    override fun onSessionStarting(session: CastSession) {
    }

    override fun onSessionEnding(session: CastSession) {
    }

    override fun onSessionSuspended(session: CastSession, reason: Int) {
    }

    /**
     * Error 15 is reported under "START" as "Cast session failed to start (15)".
     */
    override fun onSessionStartFailed(session: CastSession, error: Int) {
        val activity = target as MainActivity
        val message = "Cast session failed to start ($error)"
        activity.reportCastError("START", message)
    }

    /**
     * Same report under "RESUME", with the error code included in the message.
     */
    override fun onSessionResumeFailed(session: CastSession, error: Int) {
        val activity = target as MainActivity
        val message = "Cast session failed to resume ($error)"
        activity.reportCastError("RESUME", message)
    }

    /**
     * Answers the pending Flutter call with the event as its success value.
     */
    override fun logEvent(event: Any?) {
        val observer = target as MethodChannel.Result
        observer.success(event)
    }
}
