/*
 * Robolectric tests for DelegatingAdapter, whose constructors each take a different target object
 * and route calls to it. The targets cover Sentry exception conversion and JSON serialization,
 * Flutter text input, media3 format support, cascading menus, list offsets, text layout, render
 * surfaces, video frame events and small helpers. Each test builds the target, wraps it, calls
 * through the adapter and checks the target's fields or the result. Delayed work runs by advancing
 * the main looper by hand, and input restarts are counted by the CountingImm shadow installed for
 * the whole class.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.editing.ListenableEditingState;
import io.flutter.plugin.editing.TextInputPlugin;
import io.sentry.ILogger;
import io.sentry.JsonObjectWriter;
import io.sentry.NoOpLogger;
import io.sentry.NoOpScopes;
import io.sentry.SentryOptions;
import io.sentry.protocol.Mechanism;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import menu.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowInputMethodManager;
import recycler.ItemLayoutParams;
import recycler.LayoutHost;
import surface.RendererView;
import textinput.EditState;
import textinput.InputConfiguration;
import video.VideoRenderer;
import widget.PopupPresenterHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DelegatingAdapterTest.CountingImm.class)
public class DelegatingAdapterTest {
    /**
     * Replaces InputMethodManager.restartInput with a counter. restarts is static and shared
     * across tests, so each test that checks it first sets it to 0.
     */
    @Implements(InputMethodManager.class)
    public static class CountingImm extends ShadowInputMethodManager {
        static int restarts;

        @Implementation
        protected void restartInput(View view) {
            restarts++;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ILogger logger = NoOpLogger.getInstance();

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String json(DelegatingAdapter adapter, Object value) throws Exception {
        StringWriter out = new StringWriter();
        adapter.serializeValue(new JsonObjectWriter(out, 10), logger, value);
        return out.toString();
    }

    @Test
    public void toSentryException() {
        Mechanism mechanism = new Mechanism();
        List<SentryStackFrame> frames = List.of(new SentryStackFrame());
        // Expects the simple class name as type, the package as module and the message as value.
        // The mechanism and thread id must pass through unchanged, and the frames must be wrapped
        // in a stack trace marked as a snapshot.
        SentryException e = DelegatingAdapter.toSentryException(new IllegalStateException("boom"), mechanism, 7L, frames, true);
        assertEquals("IllegalStateException", e.getType());
        assertEquals("java.lang", e.getModule());
        assertEquals("boom", e.getValue());
        assertSame(mechanism, e.getMechanism());
        assertEquals(Long.valueOf(7), e.getThreadId());
        assertEquals(frames, e.getStacktrace().getFrames());
        assertTrue(e.getStacktrace().getSnapshot());
    }

    @Test
    public void toSentryExceptionWithoutPackageOrFrames() throws Exception {
        // A class in the unnamed package cannot be imported from a named one, so it is loaded by
        // name and built reflectively.
        Throwable noPackage = (Throwable) Class.forName("NoPackageError").getDeclaredConstructor().newInstance();
        // An empty frame list must give no stack trace at all, and a null mechanism and thread id
        // are accepted.
        SentryException e = DelegatingAdapter.toSentryException(noPackage, null, null, List.of(), true);
        assertEquals("NoPackageError", e.getType());
        // the JVM gives the unnamed package "" as its name, Android no package at all
        assertTrue(e.getModule() == null || e.getModule().isEmpty());
        assertNull(e.getStacktrace());
    }

    @Test
    public void serializeValue() throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", Arrays.asList(true, null, 'c'));
        // The char 'c' is written as a one-letter string, and the LinkedHashMap keeps a before b
        // in the output.
        assertEquals("{\"a\":1,\"b\":[true,null,\"c\"]}", json(new DelegatingAdapter(), map));
    }

    @Test
    public void serializeKeysDatesArraysAndFailedReflection() throws Exception {
        Map<Object, Object> map = new LinkedHashMap<>();
        // The Integer key 1 is left out of the output. The Date at epoch 0 is written as ISO 8601
        // UTC with milliseconds, the array as a JSON list, and the plain Object, whose reflection
        // serializer throws, as "[OBJECT]".
        map.put(1, "skipped");
        map.put("d", new Date(0));
        map.put("arr", new String[] {"x", "y"});
        map.put("o", new Object());
        DelegatingAdapter adapter = new DelegatingAdapter((reflection.ReflectionSerializer) (l, o) -> {
            throw new IllegalAccessException();
        });
        assertEquals("{\"d\":\"1970-01-01T00:00:00.000Z\",\"arr\":[\"x\",\"y\"],\"o\":\"[OBJECT]\"}", json(adapter, map));
    }

    @Test
    public void cachedEnvelopeSenderFactory() throws Exception {
        SentryOptions options = new SentryOptions();
        options.setCacheDirPath(Files.createTempDirectory("envelopes").toString());
        // With a cache directory set, create returns a sender; the test checks only that send
        // completes without throwing.
        new DelegatingAdapter(new io.sentry.android.core.l_2(options)).create(NoOpScopes.getInstance(), options).send();
    }

    @Test
    public void cachedEnvelopeSenderFactoryWithoutCacheDir() {
        SentryOptions options = new SentryOptions();
        DelegatingAdapter adapter = new DelegatingAdapter(new io.sentry.android.core.l_2(options));
        assertNull(adapter.create(NoOpScopes.getInstance(), options));
        // An empty cache path is treated like an unset one, and create again returns null.
        options.setCacheDirPath("");
        assertNull(adapter.create(NoOpScopes.getInstance(), options));
    }

    @Test
    public void textInput() {
        CountingImm.restarts = 0;
        TextInputPlugin plugin = new TextInputPlugin(new View(context));
        DelegatingAdapter adapter = new DelegatingAdapter(plugin);
        // The old editable and a non-null rectangle are kept so the test can see that applying a
        // state unsubscribes the plugin from the former and clears the latter.
        ListenableEditingState old = plugin.editable;
        plugin.lastClientRect = new Rect();
        EditState initial = new EditState("hi", -1, -1);
        // Applies client id 5 with an autofill initial state. The target id becomes 5, and a new
        // editable holds exactly that state object, with the plugin as its only listener.
        adapter.applyEditingState(5, new InputConfiguration(new InputConfiguration.Autofill(initial)));
        assertEquals(5, plugin.inputTarget.id);
        assertNull(plugin.lastClientRect);
        assertFalse(old.listeners.contains(plugin));
        assertEquals(List.of(plugin), plugin.editable.listeners);
        assertSame(initial, plugin.editable.value);

        EditState typed = new EditState("hix", -1, -1);
        // Setting a value stores it as both the last state and the editable's value, restarts
        // input once and leaves no restart pending.
        adapter.updateEditingValue(typed);
        assertSame(typed, plugin.lastEditState);
        assertSame(typed, plugin.editable.value);
        assertEquals(1, CountingImm.restarts);
        assertFalse(plugin.restartInputPending);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void editableBoundsThroughScaleAndTranslation() {
        TextInputPlugin plugin = new TextInputPlugin(new View(context));
        // Indices 0 and 5 scale x and y by 2, indices 10 and 15 keep z and w at 1, and indices 12
        // and 13 translate by 10.2 and 5.
        double[] transform = new double[16];
        transform[0] = 2;
        transform[5] = 2;
        transform[10] = 1;
        transform[15] = 1;
        transform[12] = 10.2;
        transform[13] = 5;
        // The box is 5 wide and 3 tall, and xhdpi sets density 2, so x spans 20.4 to 40.4. The
        // expected 20 and 41 show the left edge rounded down and the right edge rounded up.
        new DelegatingAdapter(plugin).updateEditableBounds(5, 3, transform);
        // x 10.2..20.2 and y 5..11, times density 2
        assertEquals(new Rect(20, 10, 41, 22), plugin.lastClientRect);
    }

    @Test
    public void editingValueRestartsOnlyWhenComposingChanges() {
        CountingImm.restarts = 0;
        TextInputPlugin plugin = new TextInputPlugin(new View(context));
        DelegatingAdapter adapter = new DelegatingAdapter(plugin);
        // The old composing text is "ab", positions 1..3 of "xaby". "zacz" keeps the range but
        // composes "ac", so input restarts. "ac--" moves the range to 0..2 over the same "ac" and
        // does not restart, so the composing text, not its range, decides.
        plugin.lastEditState = new EditState("xaby", 1, 3);
        adapter.updateEditingValue(new EditState("zacz", 1, 3));
        assertEquals(1, CountingImm.restarts);
        adapter.updateEditingValue(new EditState("ac--", 0, 2));
        assertEquals(1, CountingImm.restarts);
    }

    private static Format image(String mimeType) {
        return new Format.Builder().setSampleMimeType(mimeType).build();
    }

    @Test
    public void formatSupport() {
        DelegatingAdapter adapter = new DelegatingAdapter();
        // In media3's format-support values, 0 means an unsupported type, 1 an unsupported subtype
        // and 4 handled. So a video type is no image at all, PNG is handled and GIF is refused.
        assertEquals(RendererCapabilities.create(0, 0, 0, 0), adapter.getFormatSupport(image("video/avc")));
        assertEquals(RendererCapabilities.create(4, 0, 0, 0), adapter.getFormatSupport(image("image/png")));
        assertEquals(RendererCapabilities.create(1, 0, 0, 0), adapter.getFormatSupport(image("image/gif")));
    }

    // Util.SDK_INT is a static final read from the device's level; set it as a device of that level would.
    @SuppressWarnings({"deprecation", "removal"})
    private static void setSdkInt(int sdk) throws Exception {
        Field field = Util.class.getField("SDK_INT");
        // Reflection cannot write a static final field, so the int is stored through
        // sun.misc.Unsafe at the field's static base and offset.
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putInt(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), sdk);
    }

    @Test
    public void imageFormatSupportBySdkLevel() throws Exception {
        DelegatingAdapter adapter = new DelegatingAdapter();
        // The real level is saved here and restored in finally, so later tests see it unchanged.
        int sdk = Util.SDK_INT;
        // Pairs of type and level: HEIC is refused at 25, HEIF is handled at 26, and AVIF is
        // refused at 33 and handled at 34. A failure message such as image/avif@33 names the case.
        int[] expected = {1, 4, 1, 4};
        int[] levels = {25, 26, 33, 34};
        String[] types = {"image/heic", "image/heif", "image/avif", "image/avif"};
        try {
            for (int i = 0; i < levels.length; i++) {
                setSdkInt(levels[i]);
                assertEquals(types[i] + "@" + levels[i], RendererCapabilities.create(expected[i], 0, 0, 0), adapter.getFormatSupport(image(types[i])));
            }
        } finally {
            setSdkInt(sdk);
        }
    }

    @Test
    public void cascadingMenuSelection() {
        MenuGroup root = new MenuGroup();
        root.open = true;
        SubMenuGroup sub = new SubMenuGroup(root, new MenuEntry());
        List<MenuGroup> closed = new ArrayList<>();
        PopupPresenterHost host = new PopupPresenterHost();
        // The callback records each menu it is told was selected and reports only sub as selected.
        host.callback = new MenuCallback() {
            @Override
            public void onNodeSelected(MenuGroup menu, boolean closeAll) {
                closed.add(menu);
            }

            @Override
            public boolean isNodeSelected(MenuGroup node) {
                return node == sub;
            }
        };
        DelegatingAdapter adapter = new DelegatingAdapter(host);
        // Selecting sub with closeAll closes its parent root and passes sub itself, once, to the
        // host's callback. isNodeSelected asks that callback, and null gives false.
        adapter.onNodeSelected(sub, true);
        assertFalse(root.open);
        assertEquals(List.of(sub), closed);
        assertTrue(adapter.isNodeSelected(sub));
        assertFalse(adapter.isNodeSelected(null));
    }

    @Test
    public void cascadingMenuHover() {
        CascadingPopup popup = new CascadingPopup();
        MenuGroup first = new MenuGroup();
        MenuGroup next = new MenuGroup();
        next.open = true;
        popup.showingMenus.add(new ShowingMenu(first));
        popup.showingMenus.add(new ShowingMenu(next));
        MenuEntry item = new MenuEntry();
        SubMenuGroup itemMenu = new SubMenuGroup(first, item);
        DelegatingAdapter adapter = new DelegatingAdapter(popup);

        // One post is for a menu that is not showing and one is for first, which
        // cancelNodeCallbacks then cancels; after 300 ms nothing has changed.
        adapter.postDelayedNode(new MenuGroup(), item);
        adapter.postDelayedNode(first, item);
        adapter.cancelNodeCallbacks(first, new RoboMenuItem());
        idle(300);
        assertTrue(next.open);
        assertFalse(itemMenu.open);

        // When not cancelled, a post for first closes the later showing menu and opens the item's
        // submenu within 200 ms.
        adapter.postDelayedNode(first, item);
        idle(200);
        assertFalse(next.open);
        assertTrue(itemMenu.open);
    }

    @Test
    public void listOffsetsAndContainer() {
        // The child spans 100..150 with decor insets of 8 above and 2 below and margins of 4 and
        // 3, so its top offset is 100 - 8 - 4 = 88 and its bottom is 150 + 2 + 3 = 155. The parent
        // is 200 tall with padding 6 and 9, giving start 6 and end 200 - 9 = 191.
        FrameLayout parent = new FrameLayout(context);
        parent.setPadding(0, 6, 0, 9);
        View child = new View(context);
        ItemLayoutParams lp = new ItemLayoutParams(10, 50);
        lp.decorInsets.set(0, 8, 0, 2);
        lp.topMargin = 4;
        lp.bottomMargin = 3;
        parent.addView(child);
        parent.layout(0, 0, 100, 200);
        child.setLayoutParams(lp);
        child.layout(0, 100, 10, 150);
        DelegatingAdapter adapter = new DelegatingAdapter(new LayoutHost(parent));
        assertEquals(88, adapter.getViewTopOffset(child));
        assertEquals(155, adapter.getViewBottomOffset(child));
        assertEquals(6, adapter.getParentStart());
        assertSame(child, adapter.getChildView(0));
        assertEquals(191, adapter.getParentEnd());
    }

    private static StaticLayout layout(CharSequence text) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), new TextPaint(), 1000).build();
    }

    @Test
    public void textLayout() {
        StaticLayout layout = layout("hello world");
        DelegatingAdapter adapter = new DelegatingAdapter(layout);
        // Each getter must return what the wrapped StaticLayout returns, and getPrimaryHorizontal
        // takes a line as well as an offset. With no colour spans there is no dominant colour.
        assertEquals(layout.getLineCount(), adapter.getLineCount());
        assertEquals(layout.getLineTop(0), adapter.getLineTop(0));
        assertEquals(layout.getLineBottom(0), adapter.getLineBottom(0));
        assertEquals(layout.getLineStart(0), adapter.getLineStart(0));
        assertEquals(layout.getLineVisibleEnd(0), adapter.getLineVisibleEnd(0));
        assertEquals(layout.getPrimaryHorizontal(3), adapter.getPrimaryHorizontal(0, 3), 0f);
        assertEquals(layout.getEllipsisCount(0), adapter.getEllipsisCount(0));
        assertNull(adapter.getDominantTextColor());
    }

    @Test
    public void dominantColourIsTheLongestSpansMadeOpaque() {
        SpannableString text = new SpannableString("hello world");
        // The green span covers 2 characters and the fully transparent red one covers 8, so red
        // wins and gets alpha FF: 0xFFFF0000.
        text.setSpan(new ForegroundColorSpan(0xFF00FF00), 0, 2, 0);
        text.setSpan(new ForegroundColorSpan(0x00FF0000), 3, 11, 0);
        assertEquals(Integer.valueOf(0xFFFF0000), new DelegatingAdapter(layout(text)).getDominantTextColor());
    }

    @Test
    public void renderSurface() {
        View content = new View(context);
        Object listener = new Object();
        RendererView view = new RendererView(content, listener);
        DelegatingAdapter adapter = new DelegatingAdapter(view);
        FlutterRenderer first = new FlutterRenderer();
        FlutterRenderer second = new FlutterRenderer();
        // onSurfaceAvailable adds the view's listener to the current renderer. Switching renderers
        // removes that listener from the old one and points the view at the new one. clearSurface
        // then hides the content, removes the listener and drops the renderer.
        adapter.setRenderSurface(first);
        adapter.onSurfaceAvailable();
        assertEquals(Set.of(listener), first.uiListeners);
        adapter.setRenderSurface(second);
        assertTrue(first.uiListeners.isEmpty());
        assertSame(second, view.flutterRenderer);
        second.addIsDisplayingFlutterUiListener(listener);
        adapter.clearSurface();
        assertEquals(0f, content.getAlpha(), 0f);
        assertTrue(second.uiListeners.isEmpty());
        assertNull(view.flutterRenderer);
    }

    @Test
    public void videoFrameEvents() {
        List<Object> firstFrames = new ArrayList<>();
        VideoRenderer renderer = new VideoRenderer();
        renderer.eventDispatcher = new VideoRenderer.EventDispatcher(new Handler(Looper.getMainLooper()), new VideoRendererEventListener() {
            @Override
            public void onRenderedFirstFrame(Object output, long renderTimeMs) {
                firstFrames.add(output);
            }
        });
        DelegatingAdapter adapter = new DelegatingAdapter(renderer);
        // Without an output surface, neither call marks a first frame nor counts a dropped buffer.
        adapter.onSurfaceUpdated();
        adapter.onSurfaceDestroyed();
        assertFalse(renderer.firstFrameRendered);
        assertEquals(0, renderer.droppedDecoderBufferCount);

        renderer.outputSurface = new Object();
        // With an output surface, the first-frame event is posted through the dispatcher's handler
        // and seen after idle(0). A later destroy then counts one dropped decoder buffer.
        adapter.onSurfaceUpdated();
        idle(0);
        assertEquals(List.of(renderer.outputSurface), firstFrames);
        assertTrue(renderer.firstFrameRendered);
        adapter.onSurfaceDestroyed();
        assertEquals(1, renderer.droppedDecoderBufferCount);

        renderer.firstFrameRendered = false;
        // A dispatcher with no handler or listener still lets the first frame be marked, without
        // throwing.
        renderer.eventDispatcher = new VideoRenderer.EventDispatcher(null, null);
        adapter.onSurfaceUpdated();
        assertTrue(renderer.firstFrameRendered);
    }

    @Test
    public void smallCalls() {
        // get returns the package name of the context the provider supplies, here the test
        // application's.
        assertEquals("com.obletro.lumiere", new DelegatingAdapter((inject.InstanceProvider) () -> context).get());
        List<Object> replies = new ArrayList<>();
        DelegatingAdapter reply = new DelegatingAdapter(new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                replies.addAll(Arrays.asList(code, message, details));
            }

            @Override
            public void notImplemented() {
            }
        });
        Exception failure = new Exception();
        // A SQL failure becomes error("sqlite_error", sql, exception) and a logged event becomes
        // success(name), in call order.
        reply.reportSqliteError(failure, "SELECT 1");
        reply.logEvent("opened");
        assertEquals(Arrays.asList("sqlite_error", "SELECT 1", failure, "opened"), replies);

        // Digits, # and * are dial characters; '/', which sits just below '0', and letters are
        // not.
        assertTrue(DelegatingAdapter.isDialChar('0') && DelegatingAdapter.isDialChar('9'));
        assertTrue(DelegatingAdapter.isDialChar('#') && DelegatingAdapter.isDialChar('*'));
        assertFalse(DelegatingAdapter.isDialChar('/') || DelegatingAdapter.isDialChar('a'));

        // The int selects the kind of target created. The exact class checks for 26, and for 0
        // with true, rule out subclasses that instanceof would accept.
        assertTrue(new DelegatingAdapter(3, false).target instanceof SparseArray);
        assertTrue(new DelegatingAdapter(11, false).target instanceof io.sentry.transport.o_2);
        assertTrue(new DelegatingAdapter(13, false).target instanceof holder.ValueHolder);
        assertTrue(new DelegatingAdapter(23, false).target instanceof io.sentry.hints.i_2);
        assertEquals(HashMap.class, new DelegatingAdapter(26, false).target.getClass());
        assertEquals(LinkedHashMap.class, new DelegatingAdapter(0, true).target.getClass());
    }
}
