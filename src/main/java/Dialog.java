import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * The app's message, question and progress screen: a text, an optional gauge and the commands of
 * its action code. Dialogs are never handed to the Display: ScreenManager copies the top one into
 * a shared placeholder (copyFrom), and current names the dialog the placeholder shows. Commands
 * reach the dialog's listener with the placeholder as the displayable.
 *
 * Action codes: 0 no command, 1 proceed + cancel, 2 ok + back (an acknowledgement the user may also
 * leave; the dialog closes itself on either), 3 ok + done, 4 cancel. Gauge styles: 0 indefinite
 * until a total arrives, 1 determinate, 2 none.
 */
public class Dialog extends Form implements ProgressListener, CommandListener {

    /** The dialog the placeholder shows, or showed last. */
    public static Dialog current;
    /** The dialog last answered with cancel. */
    public static Dialog lastCancelled;
    /** The placeholder dialogs are copied into. */
    private static Dialog screen;

    /** Keeps the dialog above screens shown after it (read by ScreenManager). */
    public boolean keepOnTop;

    private StringItem text = new StringItem(null, null);
    private Gauge gauge;
    private Vector commands = new Vector(2);
    private CommandListener listener;
    private int actions;
    private long total;
    private long value;

    /** Set while a caller of confirm waits for the answer. */
    private Object lock;
    private boolean answered;
    private boolean result;

    public Dialog() {
        super(null);
        append(text);
        super.setCommandListener(this);
    }

    /**
     * Shows a message and returns at once.
     */
    public static void showMessage(String text) {
        ScreenManager.getInstance().show(createMessage(text));
    }

    /**
     * Shows the text of an error and returns at once.
     */
    public static void showError(ActionException2 error) {
        ScreenManager.getInstance().show(createError(error));
    }

    /**
     * A message that closes itself on its ok command.
     */
    public static Dialog createMessage(String text) {
        return createPrompt(text, 2, null);
    }

    public static Dialog createError(ActionException2 error) {
        return createMessage(error.getMessage());
    }

    /**
     * A question with the commands of the action code; the listener decides what they do.
     */
    public static Dialog createPrompt(String text, int actions, CommandListener listener) {
        return createModal(text, listener, 2, actions);
    }

    /**
     * Shows a question and waits until the user answers it: true for ok (or back, the positive
     * command of code 1). Must not be called on the thread that delivers commands.
     */
    public static boolean confirm(String text, int actions) {
        Dialog dialog = createPrompt(text, actions, null);
        dialog.lock = new Object();
        ScreenManager.getInstance().show(dialog);
        synchronized (dialog.lock) {
            while (!dialog.answered) {
                try {
                    dialog.lock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        ScreenManager.getInstance().remove(dialog);
        return dialog.result;
    }

    /**
     * A wait or progress dialog with a cancel command.
     */
    public static Dialog createProgress(String text, CommandListener listener, int style) {
        return createModal(text, listener, style, 4);
    }

    public static Dialog createModal(String text, CommandListener listener, int style, int actions) {
        Dialog dialog = new Dialog();
        dialog.text.setText(text);
        if (style == 0) {
            dialog.gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        } else if (style == 1) {
            dialog.gauge = new Gauge(null, false, 100, 0);
        }
        if (dialog.gauge != null) {
            dialog.append(dialog.gauge);
        }
        dialog.actions = actions;
        if (actions == 1) {
            dialog.add(CommandBar.proceed);
            dialog.add(CommandBar.cancel);
        } else if (actions == 2) {
            dialog.add(CommandBar.ok);
            dialog.add(CommandBar.back);
        } else if (actions == 3) {
            dialog.add(CommandBar.ok);
            dialog.add(CommandBar.done);
        } else if (actions == 4) {
            dialog.add(CommandBar.cancel);
        }
        dialog.listener = listener;
        return dialog;
    }

    private void add(Command command) {
        addCommand(command);
        commands.addElement(command);
    }

    /**
     * The listener gets the commands; the dialog itself stays the lcdui listener.
     */
    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Makes this placeholder show the source dialog: title, text, gauge and commands.
     */
    public void copyFrom(Dialog source) {
        setTitle(source.getTitle());
        text.setText(source.text.getText());
        if (gauge != null) {
            delete(1);
            gauge = null;
        }
        if (source.gauge != null) {
            gauge = new Gauge(null, false, source.gauge.getMaxValue(), source.gauge.getValue());
            append(gauge);
        }
        for (int i = 0; i < commands.size(); i++) {
            removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
        for (int i = 0; i < source.commands.size(); i++) {
            add((Command) source.commands.elementAt(i));
        }
        screen = this;
        current = source;
    }

    public void commandAction(Command command, Displayable displayable) {
        Dialog dialog = this == screen ? current : this;
        if (command == CommandBar.cancel) {
            lastCancelled = dialog;
        }
        if (dialog.actions == 2) {
            ScreenManager.getInstance().remove(dialog);
        }
        if (dialog.lock != null) {
            synchronized (dialog.lock) {
                dialog.result = command == CommandBar.ok || command == CommandBar.proceed;
                dialog.answered = true;
                dialog.lock.notify();
            }
        }
        if (dialog.listener != null) {
            dialog.listener.commandAction(command, displayable);
        }
    }

    /** Sets the gauge's total; the first one turns an indefinite gauge into a determinate one. */
    public void onTotal(long total) {
        if (total > 0) {
            this.total = total;
            updateGauge();
        }
    }

    public void onProgress(long value) {
        this.value = value;
        updateGauge();
    }

    /** Updates the gauge, and the placeholder's while it shows this dialog. */
    private void updateGauge() {
        setGauge(gauge);
        if (current == this && screen != null) {
            setGauge(screen.gauge);
        }
    }

    private void setGauge(Gauge target) {
        if (target == null || total <= 0) {
            return;
        }
        if (target.getMaxValue() != (int) total) {
            target.setMaxValue((int) total);
        }
        target.setValue((int) value);
    }
}
