/*
 * Parses an error element and any message nested inside it. startElement reads the numeric code
 * and id attributes from the error element. Nested elements are handed to a QueryHandler, and
 * getResultMessage later returns that handler's message, or null if no message element appeared.
 */
import java.util.Hashtable;

public final class ErrorParser extends BaseActionHandler
{
	private PageSource parent = null;
	public int errorCode;
	public String errorId;
	private QueryHandler messageHandler = null;
	
	public ErrorParser( final PageSource parent )
	{
		this.parent = parent;
	}
	
	public PromptMessage getResultMessage()
	{
	    if( this.messageHandler == null ) return null;
		return this.messageHandler.message;
	}
	
	public XmlHandler createChildHandler( final String name,
                          								final int depth,
                       									final Hashtable attrs,
                       									final String text )
    {
        if( name.equals( "message" ) )
        {
            // Each message element replaces the handler, so getResultMessage reports the message
            // from the last one.
            this.messageHandler = new QueryHandler( this.parent, name );
        }
        // For other elements this returns the handler from an earlier message element, if there
        // was one.
        return this.messageHandler;
	}

	public void startElement( final String name, final int depth, final Hashtable attrs, final String text ) throws ActionException2
    {
	    if( name.equals( "error" ) )
        {
            try
            {
	            // A missing code attribute (parseInt of null) or a non-numeric one becomes error
	            // -2. In that case errorId is left unchanged.
	            errorCode = Integer.parseInt( (String)attrs.get( "code" ) );
            }
            catch( Exception e )
            {
                throw new ActionException2( -2 );
            }
	        errorId = (String)attrs.get( "id" );
        }
        super.startElement( name, depth, attrs, text );
    }
}
