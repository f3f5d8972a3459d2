/*
 * Builds a Channel from the start and end events of one dataEntity or actionEntity element.
 * startElement sends each tag to one of three places: a nested handler held in delegate (purchase
 * options, catalog tags, subscriptions, disclaimer, reviews, allowed actions), a section reader
 * while inside moreInfo, helpInformation or downloadableContent, or a tag-specific method that
 * writes onto the channel. endElement passes each closing tag to the delegate first, then clears
 * delegate or mode when the matching section closes. On the entity's closing tag it hands a
 * complete channel to the source's updater. The channel exists only after the entity start tag, so
 * tags seen before it hit a null channel.
 */
import java.util.Hashtable;

public final class ContentElementParser implements XmlHandler {

    private Channel channel;

    /**
     * -1 means no section is open. The MODE_ values are set by the section start tags and reset to
     * -1 by their closing tags; while a mode is set, every tag goes to that section's reader
     * instead of the main dispatch.
     */
    private int mode=-1;
    /**
     * Set when subscribableContent arrives while setting 3 is disabled; while true and no delegate
     * is set, startElement ignores every tag until subscribableContent closes.
     */
    private boolean skipSubscription =false;
    /**
     * Read from the hidden attribute in handleMetadata and copied onto each purchase screen passed
     * to addCommand, so screens added before the attribute is read keep the earlier value.
     */
    private boolean hidden=false;
    /**
     * Nested handler for the current sub-element; it receives all start and end events, including
     * its own closing tag, before endElement clears it.
     */
    private XmlHandler delegate;
    private EntityQueryHandler source;

    public static int MODE_INFO=0;
    public static int MODE_HELP=1;
    public static int MODE_DOWNLOAD=2;

    public ContentElementParser(EntityQueryHandler src){
        source=src;
    }

    public final String getSourceName(){
        return source.sourceName;
    }

    /**
     * The channel of the entity being parsed; purchase options keep it as their parent.
     */
    public final Channel getChannel(){
        return channel;
    }

    /**
     * Flushes the source before adding; needs a channel, so it only works after the entity start
     * tag.
     */
    public final void addCommand(SmsPurchaseScreen command){
        source.flush();
        command.hidden =hidden;
        channel.add(command);
    }

    /**
     * When the attribute table is non-empty, only attributes are read and the text content is
     * ignored; text is used only when the table is null or empty. Any non-empty hidden value other
     * than "true", e.g. "yes", sets hidden to false, while an absent or empty value leaves it
     * unchanged.
     */
    private void handleMetadata(String tag, Hashtable attributes, String content) {
        //read attributes
        if(attributes!=null && attributes.size()>0){
            String timeStamp=(String)attributes.get("timeStamp");
            if(timeStamp!=null && !timeStamp.equals(""))
                channel.setTimeStamp(timeStamp);
            String namespace=(String)attributes.get("namespace");
            if(namespace!=null && !namespace.equals("")){
                channel.setNamespace(namespace);
            }
            String hiddenValue=(String)attributes.get("hidden");
            if(hiddenValue!=null && !hiddenValue.equals("")){
                hidden="true".equals(hiddenValue);
            }

        }
        //read text content
        else if(content!=null && !content.equals("")){
            if(tag.equals("name"))
                channel.title=content;
            else if(tag.equals("description"))
                channel.description=content;
            else if(tag.equals("actionName")){
                //recognized, but not stored
            }
        }
    }

    /**
     * Product and purchase flags are only raised here, never cleared, so one child with a product
     * marks the whole channel.
     */
    public final void addChild(ItemData child){
        if(child.hasProduct()){
            channel.setHasProduct();
        }
        if(child.requiresPurchase()){
            channel.setRequiresPurchase();
        }
        channel.addItem(child);
    }

    /**
     * A dataBlock takes precedence over a uri: the image is then filled later by a data listener
     * registered on the source under the dataBlock name. Inline cdata is base64-decoded and
     * applied as well, so a tag may use both paths.
     */
    private void handleIcon(Hashtable attributes,String cdata){
        //read attributes
        String id=(String)attributes.get("id");
        String dataBlock=(String)attributes.get("dataBlock");
        String uri=(String)attributes.get("uri");

        if(dataBlock!=null || uri!=null){
            channel.iconId=id;
            if(dataBlock!=null){
                CachedImage img=CachedImage.fromEntry(channel);
                source.addDataListener(dataBlock, img);
            }else
                channel.iconUri=uri;
        }
        //in-band cdata
        if(cdata!=null && !cdata.equals("")){
            channel.iconId=id;
            byte[] imageData=MoshUtil.base64Decode(cdata);
            CachedImage.fromBundle(channel,imageData);
        }
    }
    /**
     * A missing uri attribute stores null.
     */
    private void handleScreenshot(Hashtable attributes){
        //read attributes
        channel.imageUrl=(String)attributes.get("uri");
    }

    private void handlePreview(Hashtable attributes){
        channel.location=(String)attributes.get("uri");
        channel.setPreviewMime((String)attributes.get("mime"));
    }

    /**
     * Called for the moreInfo and helpInformation start tags and for every tag inside those
     * sections; bodyText becomes the info body only in MODE_INFO and the help body in any other
     * mode.
     */
    private void handleText(String tag, Hashtable attributes, String content){
        if(tag.equals("moreInfo"))
            channel.linkUrl=(String)attributes.get("uri");
        else if(tag.equals("bodyText")){
            if(mode==MODE_INFO)
                channel.setInfoBody(content);
            else
                channel.setHelpBody(content);
        }
        else if(tag.equals("phoneNumber"))
            channel.phoneNumber=content;
        else if(tag.equals("eMail"))
            channel.email=content;
    }

    /**
     * A missing timeStamp is stored as an empty string; the uri is stored even when null.
     */
    private void handleSkin(Hashtable attributes){
        //read attributes
        String id=(String)attributes.get("id");
        String uri=(String)attributes.get("uri");
        String timeStamp=(String)attributes.get("timeStamp");
        if(timeStamp==null)
            timeStamp="";
        channel.putSkin(id, timeStamp);
        channel.skinUri=uri;
    }

    /**
     * Called for the downloadableContent tag and every tag inside it; attributes must not be null.
     * A non-numeric size such as "12kB" leaves channel.size unchanged, and the delta attribute is
     * turned into the expiry.
     */
    private void handleDownloadable(String tag, Hashtable attributes, String content){
        //read attributes
        if(attributes.size()>0){
            String size=(String)attributes.get("size");
            if(size!=null && !size.equals("")){
                try{
                    channel.size=Integer.parseInt(size);
                }catch(Exception e){

                }
            }
            String mime=(String)attributes.get("mime");
            if(mime!=null && !mime.equals("")){
                channel.setMime(mime);
            }
            String id=(String)attributes.get("id");
            if(id!=null && !id.equals("")){
                channel.contentId=id;
            }
            String version=(String)attributes.get("version");
            if(version!=null && !version.equals("")){
                channel.version=version;
            }
            String expiry=(String)attributes.get("delta");
            if(expiry!=null && !expiry.equals("")){
                channel.expiry=DateUtil.parseExpiry(expiry);
            }
        }
        //read text content
        if("contentPurpose".equals(tag)){
            if(content!=null && !content.equals(""))
                channel.setPurpose(content);
        }

    }

    /**
     * The delegate sees the closing tag before being cleared, so it can finish its own element.
     */
    public final void endElement(String tag, int nest) throws ActionException2 {
        if(delegate!=null){
            delegate.endElement(tag, nest);
        }
        if(tag.equals("dataEntity") || tag.equals("actionEntity")){
            // An incomplete channel ends parsing with ActionException2(-2) instead of reaching the
            // updater.
            if(channel.isComplete()){
                source.getUpdater().visitNode(channel);
            }
            else throw new ActionException2(-2);

        }else if(tag.equals("moreInfo")|| tag.equals("helpInformation")){
                mode=-1;
            }
        else if(tag.equals("downloadableContent")){
            mode=-1;
        }
        else if(tag.equals("disclaimer")){
            //store disclaimer text
            QueryHandler handler=(QueryHandler)delegate;
            // The delegate is the QueryHandler created at the disclaimer start tag; its collected
            // message becomes the disclaimer text.
            channel.disclaimer=handler.message;
            delegate=null;
        }else if(tag.equals("purchaseOption") || tag.equals("review") || tag.equals("actionsAllowed")
                || tag.equals("upLevel") || tag.equals("remoteContent")
                || tag.equals("search") || tag.equals("clientAction")){
            delegate=null;
        }
        else if(tag.equals("subscribableContent")){
            // Clears both the skip flag and the delegate, whichever branch the start tag took,
            // then loads stored configuration for the channel's catalog if it has one.
            skipSubscription =false;
            delegate=null;
            Catalog catalog;
            if((catalog=channel.catalog)!=null){
                catalog.setConfig( ItemStore.load(catalog));
            }
        }

    }

    public final void onError(ActionException2 error) throws ActionException2 {

    }

    /**
     * Any NullPointerException here, such as a missing attribute table or a tag before the entity
     * start, is rethrown as ActionException2(-2).
     */
    public final void startElement(String tag, int nest, Hashtable attributes,
            String content) throws ActionException2 {
        try{
            if(delegate!=null){
                delegate.startElement(tag, nest, attributes, content);
            }else if(!skipSubscription){
                // The mode check comes before tag matching, so inside a section tags such as icon
                // or purchaseOption are not handled by the main branches.
                if(mode==MODE_DOWNLOAD){
                    handleDownloadable(tag,attributes,content);
                }
                else if(mode==MODE_INFO || mode==MODE_HELP){
                    handleText(tag, attributes, content);
                }
                else if(tag.equals("dataEntity") || tag.equals("actionEntity")){
                    AbstractNodeUpdater resultSet=(source.getUpdater());
                    // The category comes from xsi:type, and the namespace falls back to the
                    // source's name; handleMetadata then reads the same attributes, so timeStamp,
                    // namespace and hidden on this tag are applied through the channel's setters.
                    int category=DateUtil.categoryOf((String)attributes.get("xsi:type"));
                    String id=(String)attributes.get("id");
                    String timeStamp=(String)attributes.get("timestamp");
                    String serverUri=source.source.serverUri;
                    String namespace=(String)attributes.get("namespace");
                    if(namespace==null)
                        namespace=source.sourceName;
                    short flags=resultSet.getFlags();

                    Entity entity=new Entity(category,id,serverUri,flags,timeStamp,namespace);
                    // Each entity start tag replaces the previous channel.
                    this.channel=new Channel(entity);
                    handleMetadata(tag,attributes,content);
                }else if(tag.equals("icon")){
                   handleIcon(attributes,content);
                }else if(tag.equals("screenshot")){
                    handleScreenshot(attributes);
                }else if(tag.equals("preview")){
                    handlePreview(attributes);
                }else if(tag.equals("moreInfo")){
                    // The mode is set before handleText so that bodyText inside this section
                    // becomes the info body.
                    mode=MODE_INFO;
                    handleText(tag, attributes, content);
                }else if(tag.equals("helpInformation")){
                    mode=MODE_HELP;
                    handleText(tag, attributes, content);
                }else if(tag.equals("skin")){
                    handleSkin(attributes);
                }else if(tag.equals("downloadableContent")){
                    mode=MODE_DOWNLOAD;
                    handleDownloadable(tag,attributes,content);
                }else if(tag.equals("purchaseOption")){
                    //handle purchase option
                    delegate=new PurchaseOptionParser(this);
                    delegate.startElement(tag, nest, attributes, content);
                }
                else if(tag.equals("upLevel") || tag.equals("remoteContent")
                        || tag.equals("search") || tag.equals("clientAction")){
                    delegate=new CatalogXmlHandler(this);
                    delegate.startElement(tag, nest, attributes, content);
                }
                else if(tag.equals("subscribableContent")){
                    // With setting 3 disabled, the whole subscribableContent section is skipped
                    // rather than parsed.
                    if(!Settings.isEnabled((short)3)){
                        skipSubscription =true;
                    }else{
                        delegate=new SubscribableContentParser(channel);
                        delegate.startElement(tag, nest, attributes, content);
                    }
                }
                else if( tag.equals("detail")){
                    channel.setDetail((String)attributes.get("identifier"),
                        (String)attributes.get("value"));
                }
                else if( tag.equals("disclaimer")){
                    //parse disclaimer
                   delegate=new QueryHandler(source,tag);
                   delegate.startElement(tag, nest, attributes, content);
                }else if(tag.equals("review")){
                    //parse review
                    delegate=new ReviewHandler(channel);
                    delegate.startElement(tag, nest, attributes, content);
                }
                else if(tag.equals("actionsAllowed")){
                    //parse actions
                    delegate=new ActionsHandler(channel);
                    delegate.startElement(tag, nest, attributes, content);
                }
                else{ //not recognized - parse it for any metadata stuff
                    // Unrecognised tags such as name or description are read as metadata:
                    // attributes if present, otherwise their text.
                    handleMetadata(tag,attributes,content);
                }
            }
        }catch(NullPointerException e){
            throw new ActionException2(-2);
        }
    }


}
