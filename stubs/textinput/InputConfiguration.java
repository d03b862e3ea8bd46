// Stand-in for Flutter's text input configuration: its autofill part with the initial editing state.
package textinput;

public class InputConfiguration {
    public static class Autofill {
        public final EditState editState;

        public Autofill(EditState editState) {
            this.editState = editState;
        }
    }

    public final Autofill autofill;

    public InputConfiguration(Autofill autofill) {
        this.autofill = autofill;
    }
}
