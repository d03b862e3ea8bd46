// Stand-in for Flutter's ListenableEditingState: the editing value, whose changes its listeners are told of.
package io.flutter.plugin.editing;

import android.view.View;
import java.util.ArrayList;
import java.util.List;
import textinput.EditState;

public class ListenableEditingState {
    public interface EditingStateWatcher {
        void didChangeEditingState(ListenableEditingState state);
    }

    public final List<EditingStateWatcher> listeners = new ArrayList<>();
    public final View view;
    public EditState value;

    public ListenableEditingState(EditState editState, View view) {
        this.value = editState;
        this.view = view;
    }

    public void addEditingStateListener(EditingStateWatcher listener) {
        listeners.add(listener);
    }

    public void removeEditingStateListener(EditingStateWatcher listener) {
        listeners.remove(listener);
    }

    /**
     * Watchers get the state itself, where Flutter's version reports which of text, selection and
     * composing region changed.
     */
    public void setEditingState(EditState editingValue) {
        value = editingValue;
        for (EditingStateWatcher listener : new ArrayList<>(listeners)) {
            listener.didChangeEditingState(this);
        }
    }
}
