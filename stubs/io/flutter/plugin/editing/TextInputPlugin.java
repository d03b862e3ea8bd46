// Stand-in for Flutter's TextInputPlugin: the fields and calls DelegatingAdapter's text input methods use.
package io.flutter.plugin.editing;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import client.InputTarget;
import textinput.EditState;
import textinput.InputConfiguration;

public class TextInputPlugin implements ListenableEditingState.EditingStateWatcher {
    public final View a;
    public final InputMethodManager b;
    public InputTarget e = new InputTarget(0, 0, 0);
    public InputConfiguration f;
    public ListenableEditingState h;
    public boolean i;
    public Rect m;
    public EditState o;
    public boolean p;

    public TextInputPlugin(View view) {
        a = view;
        b = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        h = new ListenableEditingState(null, view);
    }

    // Ends the previous client's autofill session (nothing is tracked here).
    public void d() {
    }

    // Updates the autofill configuration for the new client (nothing is tracked here).
    public void e(InputConfiguration configuration) {
    }

    @Override
    public void didChangeEditingState(ListenableEditingState state) {
    }
}
