/*
 * Handles a configurationResponse document. startElement records the root depth and saves its
 * expiration into setting 56. createChildHandler gives message, clientConfiguration,
 * actionRequest, error and details elements their own handlers. When a direct child of the root
 * ends, its result is delivered through the MessageBus and the handler reference is dropped. As a
 * ResponseListener, both outcomes pass the location to the request's onBodyReady.
 */
import java.util.Date;
import java.util.Hashtable;

public final class ResponseHandler2 extends BaseActionHandler implements PageSource, ResponseListener
{
	public CatalogRequest request;

	/**
	 * Stays -1 until the root element is seen. Direct children of the root are those at rootDepth
	 * + 1, which is where endElement acts.
	 */
	private int rootDepth = -1;

    private QueryHandler messageHandler = null;
    private ErrorParser errorHandler = null;
	private DetailParser detailsHandler = null;

	public ResponseHandler2( final CatalogRequest request )
    {
        this.request = request;
    }

	private static void deliverMessage( PromptMessage msg ) throws ActionException2
	{
		if( msg != null )
			MessageBus.getInstance().deliver( msg );
	}
    
	public XmlHandler createChildHandler( final String name, final int depth, final Hashtable attrs, final String text )
    {
        XmlHandler handler = null;
        if( name.equals( "message" ) )
        {
            messageHandler = new QueryHandler( this, name );
			// This handler registers on the MessageBus for each message element, before the
			// message is delivered at its end.
			MessageBus.getInstance().register( this );
            handler = messageHandler;
        }
		else if( name.equals( "clientConfiguration" ) )
        {
            handler = new CatalogDataParser( this );
        }
		else if( name.equals( "actionRequest" ) )
	    {
	        handler = new UpdateActionHandler( this );
	    }
        else if( name.equals( "error" ) )
        {
        	errorHandler = new ErrorParser( this );
            handler = errorHandler;
        }
		else if( name.equals( "details" ) )
	    {
	    	detailsHandler = new DetailParser();
	        handler = detailsHandler;
	    }
        return handler;
    }

	public void startElement( final String name, final int depth, final Hashtable attrs, final String text ) throws ActionException2
    {
		if( name.equals( "configurationResponse" ) )
		{
			this.rootDepth = depth;

			// The expirationDelta attribute is turned into a Date, and the value stored is its
			// epoch milliseconds as a decimal string.
			final String delta = (String)attrs.get( "expirationDelta" );
			Date expiration = DateUtil.parseExpiry( delta );
			Settings.setValue( (short)56, Long.toString( expiration.getTime() ) );
			Settings.save( );
		}
	    super.startElement( name, depth, attrs, text );
    }

	public void endElement( final String name, final int depth ) throws ActionException2
    {
		if( name.equals( "configurationResponse" ) )
        {
            Settings.save( );
        }
		else if( depth == this.rootDepth + 1 )
		{
			if( name.equals( "message" ) )
            {
				PromptMessage msg = messageHandler.message;
				// A message that the bus does not take aborts parsing with -11, a code
				// PurchaseScreen.onFailure does not show as an error dialog.
				if( !MessageBus.getInstance().deliver( msg ) )
					throw new ActionException2( -11 );
                messageHandler = null;
            }
			else if( name.equals( "error" ) )
			{
				// The message nested in the error element is delivered only if there was one.
				// Unlike the message branch, a refused delivery raises nothing here.
				deliverMessage( errorHandler.getResultMessage() );
				errorHandler = null;
			}
			else if( name.equals( "details" ) )
		    {
		        detailsHandler = null;
			}
		}
		// The base handler still sees every end element, after the local handling above.
		super.endElement( name, depth );
    }

	public XmlRequest getXmlRequest()
	{
		return request;
	}
	
	/**
	 * Both outcomes release the request's body in the same way.
	 */
	public void onError( final Location location )
    {
        request.onBodyReady( location );
    }
	
	public void onDone( final Location location )
    {
        request.onBodyReady( location );
    }
}
