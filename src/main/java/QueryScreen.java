/*
 * Wraps a prompt message whose fields are filled in by the user, turns those fields into screens,
 * and builds the queryResponse element sent back. Fields arrive through addItem, then
 * createDisplayable picks what to show: an sms field yields a prompt dialog at once, configuration
 * fields are skipped, and any other field with a value first has its image fetched before a
 * ResultForm is built. Later calls push the next form, returned by the current form's
 * collectSelection, onto a stack indexed by screenIndex, which popScreen unwinds. Image loading
 * blocks the calling thread on imageLock until onDataReceived or onError, this object's listener
 * callbacks, store the result and wake it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class QueryScreen extends PromptMessage implements QueryListener, CommandListener
{
    /**
     * Fields of the query in insertion order; null until the first addItem.
     */
    private Vector items;
    /**
     * Stack of the ResultForm screens shown so far, created by the first createDisplayable that
     * finds a field that is neither sms nor configuration.
     */
    private Vector screens;

    /**
     * Index of the top form in screens; -1 while none has been shown.
     */
    private int screenIndex = -1;
    /**
     * Set only by cancel; makes buildResponse send the cancel attribute instead of field values.
     */
    private boolean cancelled = false;
    /**
     * Attributes of the sms field, read by sendSms; assigned only when createDisplayable meets an
     * sms field.
     */
    private ParameterMap params;
    /**
     * Progress dialog shown while an image downloads; updateProgress feeds it and both callbacks
     * remove it.
     */
    public Dialog progressAlert = null;
    /**
     * Current image request, taken out of the dispatcher when the user cancels the progress
     * dialog.
     */
    public ProxyConfig imageLoader = null;
    /**
     * Monitor that loadImage waits on and the download callbacks notify.
     */
    public Object imageLock = new Object();
    /**
     * Field whose image is being fetched; the callbacks write its image and then clear it.
     */
    public FieldDefinitions pendingItem = null;

    /**
     * Copies the header values of an already parsed message so this object answers as that
     * message; it starts with no fields.
     */
    public QueryScreen(PromptMessage message)
    {
        super.messageId = message.messageId;
        super.semantics = message.semantics;
        super.force = message.force;
        super.trigger = message.trigger;
        super.optional = message.optional;
        super.responseUri = message.responseUri;
        super.bodyText = message.bodyText;
        super.titleKey = message.titleKey;
    }

    /**
     * The flag is a string, and only the exact value "true" counts, so null or "TRUE" gives false.
     */
    public final boolean isOptional()
    {
        return "true".equals(super.optional);
    }

    /**
     * True as soon as one field holds a non-empty value; false when there are no fields.
     */
    public final boolean hasText()
    {
        if (items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                FieldDefinitions item = (FieldDefinitions)items.elementAt(i);
                if (item.getValue() != null && item.getValue().length() > 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Besides resetting each field, marks the query cancelled so a later buildResponse reports
     * only the cancel.
     */
    public final void cancel()
    {
        this.cancelled = true;
        if (items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                FieldDefinitions item = (FieldDefinitions)items.elementAt(i);
                item.reset();
            }
        }
    }

    /**
     * Creates the vector lazily with room for 5; duplicates are kept.
     */
    public final void addItem(FieldDefinitions item)
    {
        if (items == null)
        {
            items = new Vector(5);
        }
        items.addElement(item);
    }

    /**
     * Returns the prompt for the first sms field, otherwise the next ResultForm, or null when only
     * configuration fields exist or the current form yields no further screen. Fields that come
     * before an sms field still get their images loaded, because the scan runs in order, and each
     * load blocks this thread until its callback fires. At least one addItem must have happened,
     * as items is read here without a null check.
     */
    public final Displayable createDisplayable()
    {
        Dialog alert = null;
        Displayable screen = null;
        boolean hasNonSmsFields = false;
        for (int i = 0; i < items.size(); i++)
        {
            FieldDefinitions item = (FieldDefinitions)items.elementAt(i);
            if ("sms".equals(item.getType()))
            {
                params = item.params;
                // Message 380 is formatted with the sms address as its only argument.
                String message = Strings.format(380, new String[]
                                             {
                                             params.getAttribute("smsAddress")});
                alert = Dialog.createPrompt(message, 1,
                                          MessageBus.getInstance());
                return alert;
            }
            else if ("configuration".equals(item.getType()))
            {
                // configuration fields are not shown
            }
            else
            {
                hasNonSmsFields = true;
                // Only fields whose value is a non-empty uri trigger an image download.
                if (item.getValue() != null && !item.getValue().equals(""))
                {
                    loadImage(item);
                }
            }

        }

        if (hasNonSmsFields)
        {
            // The first call builds the first form from all fields; later calls ask the form on
            // top of the stack for the next one.
            if (screens == null)
            {
                screens = new Vector(3);
                screen = new ResultForm(items, isOptional());
            }
            else
            {
                screen = ((ResultForm)screens.elementAt(screenIndex)).collectSelection();
            }
        }
        else
        {
            return null;
        }

        if (screen != null)
        {
            // screenIndex starts at -1, so the first form becomes index 0. Only the later screens
            // get the back command.
            screenIndex++;
            screens.addElement(screen);
            if (screenIndex > 0)
            {
                screen.addCommand(CommandBar.back);
            }
            return screen;
        }
        else
        {
            return null;
        }
    }

    /**
     * Drops the top form, hiding and clearing it; the first form at index 0 is never popped, and
     * with no screens (index -1) nothing happens.
     */
    public final void popScreen()
    {
        if (screenIndex <= 0)
        {
            return;
        }
        ScreenManager.getInstance().remove(((ResultForm)screens.elementAt(screenIndex)));
        ((ResultForm)screens.elementAt(screenIndex)).clearForm();

        screens.removeElementAt(screenIndex);
        screenIndex--;
    }

    /**
     * Uses the address and message of the sms field, so it belongs after createDisplayable
     * returned the sms prompt; a failed send shows its error in a dialog.
     */
    public final void sendSms()
    {
        ActionException2 error = MoshUtil.sendSms(params.getAttribute("smsAddress"),
                                                params.getAttribute("smsMessage"));
        if (error != null)
        {
            Dialog.showError(error);
        }
    }

    /**
     * Adds id and responseUri when set, then either cancel=true or the fields in order, stopping
     * right after the first field whose isComplete is true: for fields A, B, C with B complete, A
     * and B are appended and C is not.
     */
    public final Location buildResponse()
    {
        Location response = new Location("queryResponse");
        if (super.messageId != null)
        {
            response.setAttribute("id", super.messageId);
        }
        if (super.responseUri != null)
        {
            response.setAttribute("responseUri", super.responseUri);
        }
        if (cancelled)
        {
            response.setAttribute("cancel", "true");
        }
        else
        {
            if (items != null)
            {
                for (int i = 0; i < items.size(); i++)
                {
                    FieldDefinitions item = (FieldDefinitions)items.elementAt(i);
                    item.appendTo(response);
                    if (item.isComplete())
                    {
                        return response;
                    }
                }
            }
        }
        return response;
    }

    /**
     * Unlike popScreen, only hides every stacked form; the stack and screenIndex stay as they are.
     */
    public final void hideScreens()
    {
        if (screens != null)
        {
            for (int i = 0; i < screens.size(); i++)
            {
                ResultForm screen = (ResultForm)screens.elementAt(i);
                ScreenManager.getInstance().remove(screen);
            }
        }
    }

    public final void onStateChange(Object source, short type)
    {
    }

    public final boolean isLive()
    {
        return false;
    }

    /**
     * Passes the total before the byte count; ignored while no progress dialog exists.
     */
    public final void updateProgress(long bytes, long total)
    {
        if (progressAlert != null)
        {
            progressAlert.onTotal(total);
            progressAlert.onProgress(bytes);
        }
    }

    /**
     * Runs on the download side: decodes the bytes into the pending field's image, null if
     * decoding throws, then wakes loadImage and removes the progress dialog. The waiter can resume
     * only after this block releases imageLock, by which time pendingItem is already cleared.
     */
    public final void onDataReceived(Object source, byte[] data)
    {
        synchronized (imageLock)
        {
            try
            {
                this.pendingItem.image = Image.createImage(data, 0,
                    data.length);
            }
            catch (Exception e)
            {
                this.pendingItem.image = null;
            }
            imageLock.notifyAll();
            this.pendingItem = null;
            ScreenManager.getInstance().remove(progressAlert);
        }
    }

    public final void addEvent(ConnectionOptions event)
    {
    }


    /**
     * Follows the same wake path as onDataReceived, leaving the image null, and shows error -33.
     */
    public final synchronized boolean onError(Object source, ActionException2 error)
    {
        synchronized (imageLock)
        {
            this.pendingItem.image = null;
            imageLock.notifyAll();
            this.pendingItem = null;
            Dialog.showError(new ActionException2(-33));
            ScreenManager.getInstance().remove(progressAlert);
        }
        return false;
    }


    /**
     * Cancel on the progress dialog removes the running image request from the dispatcher, which
     * aborts it.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if ((Dialog.current == progressAlert) && (c == CommandBar.cancel))
        {
            RequestDispatcher.getInstance().remove(imageLoader);
        }
    }

    /**
     * Shows a progress dialog, queues a download of the field's value as a uri and waits until a
     * callback fills in field.image; images wider than a blank Form are scaled to that form's
     * width and height. Returns true only when an image was obtained.
     */
    private boolean loadImage(FieldDefinitions field)
    {
        synchronized (imageLock)
        {
            progressAlert = Dialog.createProgress(
                Strings.get(250),
                this, 1);
            ScreenManager.getInstance().show(progressAlert);
            try
            {
                // Queuing while imageLock is held keeps a fast callback from notifying before wait
                // starts, since the callback needs the same lock, which only wait releases.
                this.pendingItem = field;
                String uri = field.getValue();
                imageLoader = new ProxyConfig(uri, this);
                RequestDispatcher.getInstance().enqueue(imageLoader);
                Thread.yield();
                imageLock.wait();
                if (field.image != null)
                {
                    Image img = field.image;
                    MoshUtil.collectGarbage();
                    // A blank Form supplies the usable screen width and height for scaling.
                    Form dummy = new Form("");
                    if (img.getWidth() > dummy.getWidth())
                    {
                        field.image = CachedImage.resampleTo(field.image,
                            dummy.getWidth(), dummy.getHeight());
                    }
                    return true;
                }
            }
            catch (Exception e)
            {
                return false;
            }
            return false;
        }
    }

}
