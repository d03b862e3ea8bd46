/*
 * Invoked as a no-argument Kotlin function once castMedia's route deadline passes. It clears the
 * activity's cast session first, then fails the pending Dart reply with code ROUTE and message
 * "Cast route not found".
 */
package app.cast;

import com.obletro.lumiere.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** castMedia's route timeout: no route matched the request before its deadline. */
public final class CastRouteTimeout implements Function0<Unit> {
    public final MethodChannel.Result reply;
    public final int kind;
    public final MainActivity activity;

    public CastRouteTimeout(MethodChannel.Result reply, int kind, MainActivity activity) {
        this.reply = reply;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        activity.clearCastSession();
        reply.error("ROUTE", "Cast route not found", null);
        return Unit.INSTANCE;
    }
}
