/*
 * Turns a broadcast's action into one of the names rewind, playPause or forward by comparing it
 * with the activity's three action strings. It then passes that name to Dart as pipAction.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obletro.lumiere.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/** Forwards each picture-in-picture remote action to Dart on the pip channel as pipAction. */
public final class PipBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public PipBroadcastReceiver(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String name;
        // equals is called on the activity's strings, so an intent with a null action matches none
        // of them and is ignored.
        if (activity.getPipRewindAction().equals(action)) {
            name = "rewind";
        } else if (activity.getPipPlayPauseAction().equals(action)) {
            name = "playPause";
        } else if (activity.getPipForwardAction().equals(action)) {
            name = "forward";
        } else {
            return;
        }
        MethodChannel channel = activity.pipMethodChannel;
        // Without a channel the action is dropped.
        if (channel != null) channel.invokeMethod("pipAction", name);
    }
}
