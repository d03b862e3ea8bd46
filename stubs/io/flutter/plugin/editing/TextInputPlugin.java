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
    public final View view;
    public final InputMethodManager imm;
    public InputTarget inputTarget = new InputTarget(0, 0, 0);
    public InputConfiguration configuration;
    public ListenableEditingState editable;
    public boolean restartInputPending;
    public Rect lastClientRect;
    public EditState lastEditState;
    public boolean p;

    public TextInputPlugin(View view) {
        this.view = view;
        imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editable = new ListenableEditingState(null, view);
    }

    // Ends the previous client's autofill session (nothing is tracked here).
    public void endAutofillSession() {
    }

    // Updates the autofill configuration for the new client (nothing is tracked here).
    public void updateAutofillConfiguration(InputConfiguration configuration) {
    }

    @Override
    public void didChangeEditingState(ListenableEditingState state) {
    }
}
