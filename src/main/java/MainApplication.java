import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that opens on the progress canvas and passes commands between the card menu and a
 * one-field input form.
 */
public class MainApplication extends MIDlet implements CommandListener {
    public Display display;
    private CardCanvas menu;
    private ProgressCanvas canvas;
    private Gauge gauge;
    private Form form;
    private TextField textField;
    private Command okCommand;
    private boolean editingNumber;

    public MainApplication() {
        this.display = Display.getDisplay(this);
        this.canvas = new ProgressCanvas(this.display);
        this.gauge = this.canvas.gauge;
        this.menu = new CardCanvas(this, this.gauge, this);
        // The progress canvas keeps the menu as both menu and target, and commandAction sets target
        // again before each send.
        this.canvas.menu = this.menu;
        this.canvas.target = this.menu;
        try {
            // The parsed issue date parts are not used further
            String string = this.getAppProperty("mcardissuedate");
            int n = Integer.parseInt(string.substring(0, 2));
            int n2 = Integer.parseInt(string.substring(3, 5));
            int n3 = Integer.parseInt(string.substring(6, 8));
        }
        catch (Exception exception) {
            // empty catch block
        }
        this.display.setCurrent(this.canvas);
        this.okCommand = new Command("Ok", Command.OK, 1);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void setStatus(String message) {
        this.canvas.message = message;
    }

    /**
     * Builds the form but does not show it, so callers must call setCurrent. constraints is the
     * TextField constraint mask. maxSize is the size limit only when screen 8 has editFocus 1 and
     * draftText is prefilled. Every other case starts empty with a limit of 160. TextField rejects
     * a prefill longer than maxSize or one that breaks constraints.
     */
    public final void showInputForm(String label, int constraints, int maxSize) {
        this.form = new Form(this.menu.strings[18]);
        this.textField = this.menu.screenState == 8 && this.menu.editFocus == 1 ? new TextField(label, this.menu.draftText, maxSize, constraints) : new TextField(label, "", 160, constraints);
        this.textField.setConstraints(constraints);
        this.form.append(this.textField);
        this.form.addCommand(this.okCommand);
        this.form.setCommandListener(this);
    }

    /**
     * Dispatch depends on both the command and the displayable it came from. The same Command on
     * another screen does nothing.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == CardCanvas.cmdSend && displayable == this.menu) {
            this.canvas.target = this.menu;
            this.display.setCurrent(this.canvas);
            // setCurrent may take effect later, so the check below waits 100 ms first.
            try {
                Thread.sleep(100L);
            }
            catch (Exception exception) {
                // empty catch block
            }
            // If the canvas is still not current, showNotify is skipped and the send step does not
            // start.
            if (this.display.getCurrent() == this.canvas) {
                this.menu.showNotify();
                return;
            }
            System.out.println("waiting for progress canvas");
            return;
        }
        if (command == CardCanvas.cmdEnterNumber && displayable == this.menu) {
            this.showInputForm(this.menu.strings[19], TextField.PHONENUMBER, 18);
            this.display.setCurrent(this.form);
            // While this is true, Ok writes to recipientNumber. While it is false, Ok writes to
            // draftText.
            this.editingNumber = true;
            return;
        }
        if (command == CardCanvas.cmdEnterText && displayable == this.menu) {
            this.showInputForm(this.menu.strings[20], TextField.ANY, 160);
            this.display.setCurrent(this.form);
            this.editingNumber = false;
            return;
        }
        if (command == this.okCommand && displayable == this.form) {
            // The menu comes back before the text is stored. The field still holds the last entry.
            this.display.setCurrent(this.menu);
            if (this.editingNumber) {
                this.menu.recipientNumber = this.textField.getString();
                return;
            }
            this.menu.draftText = this.textField.getString();
            return;
        }
        if (command == CardCanvas.cmdBack && displayable == this.menu) {
            // This exits with notifyDestroyed and does not call destroyApp.
            System.out.print("Turn off");
            this.notifyDestroyed();
        }
    }

    /**
     * Reads application properties. A missing property, or a number that does not parse, leaves
     * the current value as it is.
     */
    public final void loadSettings() {
        int number = 0;
        String thumbFile = this.getAppProperty("T-F");
        if (thumbFile != null) {
            this.menu.thumbFileName = thumbFile;
        }
        String thumbSize = this.getAppProperty("T-S");
        if (thumbSize != null) {
            try {
                this.menu.thumbSize = Integer.parseInt(thumbSize);
            }
            catch (NumberFormatException numberFormatException) {
                // empty catch block
            }
        }
        String value = this.getAppProperty("G-F");
        if (value != null) {
            this.menu.imageFileName = value;
        }
        if ((value = this.getAppProperty("G-S")) != null) {
            try {
                number = Integer.parseInt(value);
            }
            catch (NumberFormatException numberFormatException) {
                // empty catch block
            }
        }
        if ((value = this.getAppProperty("CID")) != null) {
            this.menu.catalogueId = value;
        }
        if ((value = this.getAppProperty("Skin")) != null && value.equals("true")) {
            // empty if block
        }
        if ((value = this.getAppProperty("AppV")) != null && value.equals(Config.version)) {
            // empty if block
        }
        // This changes the shared static Config values, so any code that reads them later sees the
        // override.
        if ((value = this.getAppProperty("URL")) != null) {
            Config.url = value;
        }
        if ((value = this.getAppProperty("BURL")) != null) {
            Config.baseUrl = value;
        }
        if ((value = this.getAppProperty("UA")) != null && value.equals("true")) {
            // empty if block
        }
        if ((value = this.getAppProperty("LANG")) != null && value.equals("true")) {
            // empty if block
        }
        if ((value = this.getAppProperty("RW")) != null && value.equals("true")) {
            // empty if block
        }
        if ((value = this.getAppProperty("RA")) != null && value.equals("true")) {
            // empty if block
        }
        if ((value = this.getAppProperty("MFS")) != null) {
            try {
                number = Integer.parseInt(value);
            }
            catch (NumberFormatException numberFormatException) {
                // empty catch block
            }
        }
        if ((value = this.getAppProperty("MST")) != null) {
            try {
                number = Integer.parseInt(value);
            }
            catch (NumberFormatException numberFormatException) {
                // empty catch block
            }
        }
        if ((value = this.getAppProperty("CT")) != null) {
            try {
                number = Integer.parseInt(value);
                return;
            }
            catch (NumberFormatException numberFormatException) {
                return;
            }
        }
    }
}
