/*
 * Drives an XmlTokenizer over a character stream and forwards start and end tags, with namespace
 * prefixes removed, to an XmlHandler, tracking nesting depth on a stack of open element names.
 * init must be called before parse. parse runs on the caller's thread until the root element
 * closes, an error occurs or a cancel is seen, and reports failures through the handler's onError.
 * cancel may be called from another thread, since the flag is shared under mutex.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public final class XmlParserDriver
{
    private XmlHandler xmlHandler;
    private XmlTokenizer tokenizer;
    private CountingReader countingReader;
    private ProgressListener progressListener;
    private Stack elementStack = new Stack();
    private boolean documentEnded = false;

    private boolean cancelled = false;
    private Object mutex = new Object();

    /**
     * Drops everything up to the first colon, so "atom:entry" becomes "entry"; names without a
     * colon are returned unchanged.
     */
    private static String stripPrefix(String value)
    {
        int colon = value.indexOf(":");
        
        if (colon != -1)
            {
                return value.substring((colon+1));
            }
        
        return value;
    }

    /**
     * documentEnded and the open elements are reset here, but cancelled is not. Once cancel()
     * has been called, every later parse on this driver reports -10.
     */
    public final void init(Reader  xmlReader,
                           XmlHandler xmlHandler,
                           ProgressListener progressListener)
        throws IOException, IllegalArgumentException

    {
        if ((xmlReader == null) || (xmlHandler == null))
            {
                throw new IllegalArgumentException();
            }

        this.xmlHandler = xmlHandler;
        this.progressListener = progressListener;
        // Wrapped so that parse can report how many characters have been read.
        this.countingReader = new CountingReader(xmlReader);
        
        this.tokenizer = new XmlTokenizer(this.countingReader);
        this.documentEnded = false;
        this.elementStack.removeAllElements();
    }

    public final void parse()
        throws ActionException2
    {
        ActionException2 exception = null;

        try
            {
                do
                    {
                        int state;
                        
                        synchronized(this.mutex)
                            {
                                // Cancellation is checked only between tokens, so it takes effect
                                // after the current nextToken call returns.
                                if (this.cancelled)
                                    {
                                        exception =
                                            new ActionException2
                                            (-10);
                                        
                                        break;
                                    }
                            }

                        state = this.tokenizer.nextToken();
                        
                        if (this.progressListener != null)
                            {
                                this.progressListener.onProgress
                                    (this.countingReader.charsRead);
                            }
                        
                        // State 2 is handled as a start tag, 16 as an end tag and 32 as end of
                        // input; any other state is skipped.
                        if (state == 2)
                            {
                                String name =
                                    stripPrefix(this.tokenizer.getName());
                                
                                Hashtable attributes =
                                    this.tokenizer.attributes;

                                Enumeration keys =
                                    attributes.keys();
                                
                                while (keys.hasMoreElements())
                                    {
                                        String key = (String) keys.nextElement();

                                        // Namespace declarations are removed before the handler
                                        // sees the attributes.
                                        if (key.startsWith("xmlns"))
                                            {
                                                attributes.remove(key);
                                            }
                                    }

                                // Pushed before the call, so the depth passed is 1 for the root
                                // element and one more for each nesting level.
                                this.elementStack.push(name);
                                
                                String text = this.tokenizer.getText();

                                // Text that is only whitespace is passed as null.
                                if (text.trim().length() == 0)
                                    {
                                        text = null;
                                    }
                                
                                this.xmlHandler.startElement
                                    (name,
                                     this.elementStack.size(),
                                     attributes, text);
                            }
                        else if (state == 16)
                            {                        
                                String name =
                                    stripPrefix(this.tokenizer.getName());
                                
                                // The depth passed equals the depth given to the matching
                                // startElement, because the pop comes after the call.
                                this.xmlHandler.endElement(name, this.elementStack.size());
                                this.elementStack.pop();

                                
                                // Closing the root ends parsing at once, without reading further
                                // input.
                                if (this.elementStack.isEmpty())
                                    {
                                        this.documentEnded = true;
                                        break;
                                    }
                            }
                        else if (state == 32)
                            {
                                // Input that ends while elements are still open fails with -2.
                                if (!this.documentEnded)
                                    {
                    
                                        throw new ActionException2(-2);
                                    }
                            }
                    } while (true);
            }
        catch (ActionException2 ae)
            {
                exception = ae;
            }
        catch (Exception e)
            {
                // Any other exception from the tokenizer or the handler becomes -2.
                exception = new ActionException2(-2);
            }
        finally
            {
                synchronized(this.mutex)
                    {
                        // A cancel seen here replaces the outcome, even of a completed parse, so a
                        // cancelled run always reports -10.
                        if (this.cancelled)
                            {
                                exception =
                                    new ActionException2
                                    (-10);
                            }
                    }
                
                if (exception != null)
                    {
                        this.xmlHandler.onError(exception);
                    }
            }
    }

    /**
     * Takes effect at parse's next check between tokens or at its final check.
     */
    public final void cancel()
    {
        synchronized(this.mutex)
            {
                this.cancelled = true;
            }
    }

}
