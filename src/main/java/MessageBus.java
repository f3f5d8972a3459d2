import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Puts server messages on screen, one at a time, and hands the answer (the queryResponse Location
 * of QueryScreen.buildResponse) to the listener registered for it: onDone when answered, onError
 * when cancelled. A query is shown as its chain of ResultForm screens (or its SMS notice), which
 * report their commands here; a message without fields is shown as a message dialog.
 */
public final class MessageBus implements CommandListener {
    private static MessageBus instance = new MessageBus();

    /** Messages with a trigger, by id, kept until post names them. */
    private Hashtable waiting = new Hashtable();
    /** Listeners registered for kept messages, by id. */
    private Hashtable waitingListeners = new Hashtable();
    /** Answers by message id. */
    private Hashtable answers = new Hashtable();
    /** Listener of the next message put on screen. */
    private ResponseListener registered;

    /** The message on screen and its listener. */
    private QueryScreen query;
    private ResponseListener listener;
    /** The dialog shown for the message: its SMS notice, or the message itself when it has no fields. */
    private Displayable notice;
    /** The list of missing fields, while shown. */
    private Displayable errorForm;

    public static MessageBus getInstance() {
        return instance;
    }

    /**
     * The listener gets the answer of the next message put on screen; a message kept before that
     * takes it along.
     */
    public void register(ResponseListener listener) {
        registered = listener;
    }

    /**
     * Hands a message to the bus. A message with a trigger and an id is kept until post names its
     * id; any other is shown now. Returns false when the message is refused: another message is
     * on screen.
     */
    public boolean deliver(PromptMessage message) {
        if (message.trigger != null && message.messageId != null) {
            waiting.put(message.messageId, message);
            // The listener registered for this message waits with it.
            if (registered != null) {
                waitingListeners.put(message.messageId, registered);
                registered = null;
            }
            return true;
        }
        return open(message);
    }

    /**
     * Shows the kept message with this id, e.g. the query of a payment or of a query reply.
     */
    public void post(String id) {
        PromptMessage message = (PromptMessage) waiting.remove(id);
        ResponseListener kept = (ResponseListener) waitingListeners.remove(id);
        if (message != null) {
            if (registered == null) {
                registered = kept;
            }
            open(message);
        }
    }

    /**
     * Returns the answer given to the message with this id, or null.
     */
    public Location resolve(String id) {
        return (Location) answers.get(id);
    }

    private synchronized boolean open(PromptMessage message) {
        if (query != null) {
            return false;
        }
        listener = registered;
        registered = null;
        if (message instanceof QueryScreen) {
            query = (QueryScreen) message;
            showNext(query);
        } else {
            query = new QueryScreen(message);
            Dialog dialog = Dialog.createPrompt(message.bodyText, 2, this);
            dialog.setTitle(message.titleKey);
            notice = dialog;
            ScreenManager.getInstance().show(dialog);
        }
        return true;
    }

    /**
     * Shows the next screen of the query, or answers it when there is none. Runs on its own
     * thread, since image fields are downloaded before a form is built.
     */
    private void showNext(final QueryScreen q) {
        new Thread() {
            public void run() {
                Displayable next = q.createDisplayable();
                if (next == null) {
                    finish(q, false);
                    return;
                }
                if (next instanceof Dialog) {
                    notice = next;
                } else {
                    next.setTitle(q.titleKey);
                }
                ScreenManager.getInstance().show(next);
            }
        }.start();
    }

    /**
     * Closes the query's screens, keeps its answer and passes it to its listener.
     */
    private void finish(QueryScreen q, boolean cancelled) {
        ResponseListener target;
        synchronized (this) {
            if (query != q) {
                return;
            }
            query = null;
            target = listener;
            listener = null;
            notice = null;
            errorForm = null;
        }
        if (cancelled) {
            q.cancel();
        }
        q.hideScreens();
        Location response = q.buildResponse();
        if (q.messageId != null) {
            answers.put(q.messageId, response);
        }
        if (target != null) {
            if (cancelled) {
                target.onError(response);
            } else {
                target.onDone(response);
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        final QueryScreen q = query;
        if (q == null) {
            return;
        }
        if (d == errorForm) {
            // Back to the form that lacks the fields.
            ScreenManager.getInstance().remove(errorForm);
            errorForm = null;
        } else if (d instanceof Dialog) {
            if (Dialog.current != notice) {
                return;
            }
            ScreenManager.getInstance().remove(notice);
            if (c == CommandBar.proceed) {
                // The SMS notice: back sends the message, off the event thread.
                new Thread() {
                    public void run() {
                        q.sendSms();
                        finish(q, false);
                    }
                }.start();
            } else {
                finish(q, c == CommandBar.cancel);
            }
        } else if (d instanceof ResultForm) {
            ResultForm form = (ResultForm) d;
            if (c == CommandBar.proceed) {
                form.refreshItems();
                errorForm = form.buildErrorForm();
                if (errorForm != null) {
                    ScreenManager.getInstance().show(errorForm);
                } else {
                    showNext(q);
                }
            } else if (c == CommandBar.cancel) {
                finish(q, true);
            } else if (c == CommandBar.back) {
                q.popScreen();
            } else if (c == CommandBar.help) {
                Dialog.showMessage(q.bodyText);
            }
        }
    }
}
