/*
 * Turns purchaseOption XML callbacks into ItemData objects that are passed to a
 * ContentElementParser. startElement creates currentOption from the purchaseOption attributes and
 * fills further fields from later elements such as description, priceText and parentSubscription.
 * Two flags record whether parsing is inside downloadDetails or subscriptionDetails, so that
 * elements there are routed to helper methods. endElement clears the flags and hands the finished
 * option to the listener. The same currentOption stays in place until the next purchaseOption
 * start replaces it.
 */
import java.util.Hashtable;

public final class PurchaseOptionParser implements XmlHandler
{
    private ContentElementParser purchaseListener;
    private ItemData currentOption;
    
    /**
     * Set when a downloadDetails element starts and cleared when it ends. While set, each start
     * element is also passed to parseDownloadDetails, including the downloadDetails element that
     * set it.
     */
    private boolean inDownloadDetails = false;
	private boolean inSubscriptionDetails = false;
	
    public PurchaseOptionParser( final ContentElementParser purchaseListener )
    {
        this.purchaseListener = purchaseListener;
    }

    
    /**
     * Only the downloadDetails element itself matches the name check, so elements nested inside it
     * add nothing here. For a "consumable" target, the uri just stored is overwritten with "" and
     * PRICE takes the option's display name.
     */
    private void parseDownloadDetails( final String name, final Hashtable mapping )
    {
        if( this.currentOption != null && name.equals( "downloadDetails" ) )
        {
			currentOption.setField( ItemData.URL, mapping.get( "uri" ) );
			String target = (String)mapping.get( "target" );
			if( target != null && target.equals( "consumable" ) )
			{
				currentOption.setField( ItemData.PRICE, currentOption.getDisplayName() );
				currentOption.setField( ItemData.URL, "" );
			}
			currentOption.setField( ItemData.TARGET, mapping.get( "target" ) );
			currentOption.setField( ItemData.CHUNK_SIZE, mapping.get( "chunkSize" ) );
			currentOption.setField( ItemData.LAUNCHABLE, mapping.get( "launchable" ) );
		}
	}
    
    /**
     * Fills fields from elements nested in subscriptionDetails. validity takes its delta
     * attribute, while numberOfDownloads and amountOfCredits take their element text. Any other
     * name is ignored.
     */
    private void parseSubscriptionField( final String name, final Hashtable mapping, final String value )
    {
        if( this.currentOption != null )
		{
		    if( name.equals( "validity" ) )
		        this.currentOption.setField( ItemData.VALIDITY, mapping.get( "delta" ) );
		    else if( name.equals( "numberOfDownloads" ) )
		        this.currentOption.setField( ItemData.DOWNLOAD_COUNT, value );
		    else if( name.equals( "amountOfCredits" ) )
		        this.currentOption.setField( ItemData.CREDITS, value );
		}
	}
    
	public void endElement( final String name, final int depth ) throws ActionException2
    {
        if( name.equals( "purchaseOption" ) )
        {
            if( this.purchaseListener != null )
            {
                // An option whose product is the empty string is dropped unless setting 3 is
                // enabled. A null product, or a null currentOption, still reaches addChild.
                if( currentOption != null && currentOption.findProduct() != null && currentOption.findProduct().equals( "" ) && !Settings.isEnabled( (short)3 ) ) return;
                this.purchaseListener.addChild( currentOption );
            }
        }
		else if( name.equals( "downloadDetails" ) )
	    {
        	inDownloadDetails = false;
	    }
		else if( name.equals( "subscriptionDetails" ) )
	    {
	    	inSubscriptionDetails = false;
	    }
    }

    /**
     * Parse errors reported to this handler are ignored and nothing is rethrown.
     */
    public void onError( final ActionException2 ex ) throws ActionException2 { }

    public void startElement( final String name, final int depth, final Hashtable mapping, final String value ) throws ActionException2
    {
		if( name.equals( "purchaseOption" ) )
        {
            currentOption = new ItemData();
            currentOption.setField( ItemData.NAME, mapping.get( "name" ) );
            currentOption.setField( ItemData.THUMBNAIL, mapping.get( "id" ) );
            currentOption.setField( ItemData.PURCHASE_CODE, mapping.get( "dependencyId" ) );
            // A non-empty purchase attribute wins. Otherwise the content attribute is used, even
            // if it is null.
            if( mapping.get( "purchase" ) != null && !mapping.get( "purchase" ).equals( "" ) )
            	currentOption.setField( ItemData.CONTENT_TYPE, mapping.get( "purchase" ) );
            else
            	currentOption.setField( ItemData.CONTENT_TYPE, mapping.get( "content" ) );
			currentOption.setField( ItemData.PAID, mapping.get( "free" ) );
			currentOption.setField( ItemData.FEATURED, mapping.get( "requirePurchaseProcess" ) );
        }
        else if( name.equals( "description" ) )
            currentOption.setField( ItemData.SUBTITLE, value );
        else if( name.equals( "downloadDetails" ) )
			inDownloadDetails = true;
	    else if( name.equals( "subscriptionDetails" ) )
			inSubscriptionDetails = true;
		else if( name.equals( "parentSubscription" ) )
        {
            if( this.currentOption != null )
            {
				// Links this option to its parent subscription through entity and option ids, and
				// records the listener's channel as PARENT.
				currentOption.setField( ItemData.PRODUCT_KEY, mapping.get( "entityId" ) );
				currentOption.setField( ItemData.PRODUCT_ID, mapping.get( "purchaseOptionId" ) );
				currentOption.setField( ItemData.PARENT, purchaseListener.getChannel() );
            }
        }
		else if( name.equals( "priceText" ) )
        {
		    if( this.currentOption != null )
		    	currentOption.setField( ItemData.TITLE, value );
        }
		else if( name.equals( "creditPrice" ) )
        {
		    if( this.currentOption != null )
		    	currentOption.setField( ItemData.PRICE_LEVEL, value );
        }
		// Routing runs after the name-based handling above, and downloadDetails takes precedence
		// when both flags are set. For example, a validity element nested in subscriptionDetails
		// reaches parseSubscriptionField only while inDownloadDetails is false.
		if( inDownloadDetails )
			parseDownloadDetails( name, mapping );
		else if( inSubscriptionDetails )
			parseSubscriptionField( name, mapping, value );
    }

}
