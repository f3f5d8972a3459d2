/*
 * Handles the parse events of a server response document and acts on each known element. detail
 * and message subtrees are forwarded to their own builders until they close, cookies are built
 * from attributes and value text and stored in the server session, capability text inside
 * serverDetails disables capabilities, and resendAfter schedules the request to be sent again.
 * expiredEntity elements are collected, and when expiredCachedData closes the user is told,
 * expired entities are reloaded, a history entry is reselected and ActionException2 -11 is thrown.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public final class ResponseHandler implements XmlHandler, ResultListener
{
    /**
     * Stays set for the rest of the document once serverDetails is seen, as nothing resets state.
     */
    private static final int STATE_CAPABILITIES = 2;

    private int state = 0;
    /**
     * Depth of the information element; a details element closing one level below it clears the
     * collected details.
     */
    private int informationDepth = -1;
    /**
     * Non-null while inside a detail subtree; it receives every event until its own end tag.
     */
    private DetailParser detailBuilder;
    private Vector details;
    /**
     * Non-null while inside a message subtree; start events go to it until the message closes.
     */
    private QueryHandler messageBuilder;
    /**
     * Cookie being built between the cookie start tag and its end tag.
     */
    private Cookie cookie;
    private ServiceSession context;
    private BaseRequest request;

    /**
     * Entities to reload after expiredCachedData closes.
     */
    private Vector expiredEntities;
    /**
     * Lowest history position among expired entities found in the controller's history; -1 if
     * none.
     */
    private int earliestIndex;
    /**
     * Title shown to the user; empty until an expired entity supplies one.
     */
    private String expiredUri;

    public ResponseHandler(ServiceSession context)
    {
        this.details = new Vector();
        this.cookie = null;
        this.expiredEntities = new Vector();
        this.earliestIndex = -1;
        this.expiredUri = "";
        this.context = context;
        // Kept so resendAfter can send this same request again.
        request = (BaseRequest)context.getXmlRequest();
    }

    public final void startElement(String name, int depth, Hashtable attributes, String value)
        throws ActionException2
    {
        // Open detail and message builders take events first, so elements nested in them are not
        // interpreted here.
        if (detailBuilder == null && name.equals("detail"))
        {
            detailBuilder = new DetailParser();
        }
        if (detailBuilder != null)
        {
            detailBuilder.startElement(name, depth, attributes, value);
            return;
        }
        if (messageBuilder == null && name.equals("message"))
        {
            messageBuilder = new QueryHandler(context, name);
        }
        if (messageBuilder != null)
        {
            messageBuilder.startElement(name, depth, attributes, value);
            return;
        }
        if (name.equals("information"))
        {
            informationDepth = depth;
        }
        else if (name.equals("serverDetails"))
        {
            attributes.get("version");
            state = STATE_CAPABILITIES;
        }
        else if (name.equals("expiredEntity"))
        {
            String entityId = (String)attributes.get("entityId");
            // Only the exact string "true" turns on either flag.
            boolean isRecursive = "true".equals(attributes.get("recursive"));
            boolean isForced = "true".equals(attributes.get("forceUpdate"));
            Channel channel;
            if((channel = Channel.find(entityId, context.sourceName, (short) 0)) != null)
            {
                Entity entity = channel.entity;
                // Every channel found is marked clean, whatever the flags.
                channel.dirty = false;
                // Types 1 and 2 with neither flag do nothing; if the entity is in history, the
                // lowest index wins and keeps its title, so indexes 4 then 2 leave earliestIndex
                // 2; otherwise it is queued only when forced. Any other type is queued only when
                // forced.
                if( (channel.entity.type == 1) || (channel.entity.type == 2) )
                {
                    if( !isForced && !isRecursive ) /* request has no effect */ ;
                    else
                    {
                        int index;
                        if ((index = App.getInstance().getController().state.history.indexOf(entity)) > -1)
                        {
                            if ((earliestIndex == -1) || (earliestIndex > index))
                            {
                                earliestIndex = index;
                                expiredUri = channel.title;
                            }
                        }
                        else if (isForced)
                        {
                            expiredEntities.addElement(entity);
                        }
                    }
                }
                else if( isForced )
                {
                    expiredEntities.addElement(entity);
                }
            }
        }
        else if (!name.equals("queries"))
        {
            if (name.equals("cookie"))
            {
                String key = (String)attributes.get("key");
                cookie = new Cookie(key);
                String scope = (String)attributes.get("scope");
                // Scope sim binds the cookie to the value of setting 42.
                if ("sim".equals(scope))
                {
                    cookie.simId = Settings.getString((short) 42);
                }
                int type = Cookie.parseType((String)attributes.get("type"));
                cookie.type = type;
                String expiration = (String)attributes.get("expirationDelta");
                // A missing expirationDelta or one equal to "0" leaves expiry unset.
                if (expiration != null && !expiration.equals("0"))
                {
                    cookie.expiry = DateUtil.parseExpiry(expiration);
                }
            }
            else if (name.equals("resendAfter"))
            {
                String seconds = (String)attributes.get("seconds");
                Timer timer = new Timer();
                ResendTask task = new ResendTask(request, timer);
                // Seconds become milliseconds, so "30" gives 30000. Each resendAfter starts its
                // own Timer, which the task cancels once it has run.
                timer.schedule(task, Long.parseLong(seconds) * 1000);
            }
        }
        // Text carried by any element not taken by a builder goes to handleValue.
        if (value != null)
        {
            handleValue(name, value);
        }
    }

    /**
     * capability text disables the capability at the index indexOfCapability gives, but only after
     * serverDetails was seen; value text in either mode sets the current cookie's value; anything
     * else is ignored.
     */
    private void handleValue(String name, String value) throws ActionException2
    {
        if (state == STATE_CAPABILITIES)
        {
            if (name.equals("capability"))
            {
                context.getServerSession().disable((short) MoshUtil.indexOfCapability(value));
                return;
            }
            else if (!name.equals("value"))
            {
                return;
            }
        }
        else if (!name.equals("value"))
        {
            return;
        }
        this.cookie.setValue(value);

    }

    public final void endElement(String name, int depth) throws ActionException2
    {
        if (detailBuilder != null)
        {
            detailBuilder.endElement(name, depth);
            // The builder finishes only when detail closes at the depth it recorded, so a nested
            // detail at another depth does not end it.
            if (name.equals("detail") && depth == detailBuilder.depth)
            {
                details.addElement(detailBuilder.detail);
                detailBuilder = null;
            }
            return;
        }
        else if (name.equals("details")
                     && (depth == (informationDepth + 1)))
        {
            if (!details.isEmpty())
            {
                Enumeration enumeration = this.details.elements();
                while (enumeration.hasMoreElements())
                {
                    ParameterMap params = (ParameterMap)enumeration.nextElement();
                    params.setIndex(0);
                }
            }
            details.removeAllElements();
        }
        else if (name.equals("message"))
        {
            PromptMessage message = messageBuilder.message;
            MessageBus bus = MessageBus.getInstance();
            // A failed delivery is reported to the session as -11; the builder is dropped either
            // way.
            if (!bus.deliver(message))
            {
                context.reportError(new ActionException2(-11));
            }
            messageBuilder = null;

        }
        else if (name.equals("serverDetails"))
        {
            // Closing serverDetails registers all namespaces and discards any collected details.
            Namespace.registerAll();
            details.removeAllElements();
        }
        else if (name.equals("cookie"))
        {
            context.getServerSession().updateCookie(cookie);
            cookie = null;
        }
        else if (name.equals("expiredCachedData"))
        {
            // isExpired holds when an entity was queued or found in history. The title prefers the
            // history entry, falling back to the first queued entity's channel title, cut by
            // truncateText to 10, then fills message 126 for the confirm dialog. Queued entities
            // go to an EntityLoader reporting to this handler, the history entry is reselected,
            // and the exception stops further handling of this response.
            boolean isExpired = false;
            if (!expiredEntities.isEmpty()
                || earliestIndex > -1)
            {
                isExpired = true;
            }
            if (isExpired)
            {
                if (!expiredEntities.isEmpty() && expiredUri.equals(""))
                {
                    Entity entity = (Entity)expiredEntities.firstElement();
                    Channel channel = Channel.find(entity);
                    if (channel != null)
                    {
                        expiredUri = channel.title;
                    }
                }
                expiredUri = MoshUtil.truncateText(expiredUri,
                                                     10);
                String message = Strings.format(126,
                                                 new String[]{expiredUri});
                ConfirmDialog.confirm(Strings.get(41),
                                                         message, 2);
            }
            if (!expiredEntities.isEmpty())
            {
                AbstractNodeUpdater loader = new EntityLoader(this);
                loader.sendRequests(expiredEntities, 0,
                                               10, true);
                loader.start();
            }

            if (earliestIndex > -1)
            {
                TaskLauncher.startSelect(App.getInstance().getController(), earliestIndex);
            }

            if (isExpired)
            {
                throw new ActionException2(-11);
            }

        }
    }

    public final void onError(ActionException2 error) throws ActionException2
    {
    }

    public final void onFailure(ActionException2 error, TaskNode node)
    {

    }

    /**
     * The controller is flushed whatever the result flag says.
     */
    public final void onResult(TaskNode node, boolean failed)
    {
        App app = App.getInstance();
        PageController controller = app.getController();
        controller.refreshAfterUpdate();
    }

}
