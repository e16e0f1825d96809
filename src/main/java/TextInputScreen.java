/*
 * Wraps a Form holding one TextField with OK and Cancel commands. toggle swaps between this form
 * and whatever was shown before, remembering that screen so it can be restored. On OK the text is
 * saved and the previous screen comes back. Then the text goes to GameState.applyInput and the
 * field is cleared. configure sets the title, limits and starting text before the form is shown.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TextInputScreen implements CommandListener {
    /**
     * Becomes true only at the end of the constructor; configure does nothing until then.
     */
    private boolean ready = false;
    private Displayable previousScreen = null;
    private Form form = null;
    private TextField textField = null;
    private Command okCommand = null;
    private Command cancelCommand = null;

    private String lastText = "";

    public TextInputScreen() {
        form = new Form("");
        // Maximum 120 characters, with constraint 0 (ANY), so any text may be entered.
        textField = new TextField("", "", 120, 0);
        textField.setPreferredSize(form.getWidth(), form.getHeight());
        // Command types 4 and 3 are the MIDP OK and CANCEL types.
        okCommand = new Command(FontText.lines[95][0], 4, 0);
        cancelCommand = new Command(FontText.lines[53][0], 3, 0);
        form.append(textField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        ready = true;
    }

    /**
     * A null title, a size of zero or less, a negative constraint or null text each leave that
     * setting unchanged. The title is used both as the form title and as the field label.
     */
    public final void configure(String title, int maxSize, int constraints, String text) {
        if (!ready) {
            return;
        }

        if (title != null) {
            form.setTitle(title);

            textField.setLabel(title);
        }

        if (maxSize > 0) {
            textField.setMaxSize(maxSize);
        }

        if (constraints >= 0) {
            textField.setConstraints(constraints);
        }

        if (text != null) {
            textField.setString(text);
        }
    }

    /**
     * When another screen is showing, it is remembered and the form is shown. When the form is
     * showing, the remembered screen is restored and forgotten; if none was remembered, the form
     * stays.
     */
    public final void toggle() {
        Displayable current;
        if ((current = GameMidlet.display.getCurrent()) != form) {
            previousScreen = current;
            if (form != null) {
                GameMidlet.display.setCurrent(form);
                return;
            }
        } else {
            if (previousScreen != null) {
                GameMidlet.display.setCurrent(previousScreen);
            }
            previousScreen = null;
        }
    }

    public final boolean isShowing() {
        if (GameMidlet.display.getCurrent() == form)
            return true;
        return false;
    }

    private void clearText() {

        textField.setString("");
    }

    public final void commandAction(Command command, Displayable d) {
        if (d == form) {
            if (command == cancelCommand) {
                toggle();
            }
            // The text is read before leaving the form and sent only after the previous screen is
            // back. The field is cleared last so the next opening starts empty. Cancel keeps the
            // typed text.
            if (command == okCommand) {
                lastText = textField.getString();

                toggle();

                sendText(lastText);

                clearText();
            }
        }
    }

    private static void sendText(String text) {
        GameState.applyInput(text);
    }
}
