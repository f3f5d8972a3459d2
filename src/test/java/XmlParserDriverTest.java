import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * XmlParserDriver: names lose their prefix, xmlns attributes are dropped, depth counts from 1 for
 * the root, parsing ends with the root; truncation, handler exceptions and cancel reach onError;
 * init after a failed parse starts with no element open.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class XmlParserDriverTest {

    /** Logs the events; optionally throws or cancels at the element named "boom"/"stop". */
    static final class Log implements XmlHandler {
        final StringBuffer out = new StringBuffer();
        XmlParserDriver driver;

        public void startElement(String name, int depth, Hashtable attrs, String text) throws ActionException2 {
            out.append('<').append(name).append(depth).append(attrs.keySet()).append(text).append(' ');
            if (name.equals("boom")) {
                throw new IllegalStateException();
            }
            if (name.equals("stop")) {
                driver.cancel();
            }
        }

        public void endElement(String name, int depth) {
            out.append('/').append(name).append(depth).append(' ');
        }

        public void onError(ActionException2 e) {
            out.append("error").append(e.errorCode);
        }
    }

    private static String parse(String xml, Log log) throws Exception {
        log.driver = new XmlParserDriver();
        return again(xml, log);
    }

    /** Parses xml with the same driver and handler after init. */
    private static String again(String xml, Log log) throws Exception {
        log.out.setLength(0);
        log.driver.init(new StringReader(xml), log, null);
        log.driver.parse();
        return log.out.toString().trim();
    }

    @Test
    void prefixesStrippedXmlnsDroppedDepthFromRoot() throws Exception {
        assertEquals("<root1[x:type]null <b:c2[]t /b:c2 <e2[]null /e2 /root1",
            parse("<?xml version=\"1.0\"?><p:root xmlns=\"u\" xmlns:x=\"v\" x:type=\"T\">  <a:b:c>t</a:b:c><e/></p:root>",
                new Log()));
    }

    @Test
    void nothingAfterTheRootIsRead() throws Exception {
        assertEquals("<r1[]null /r1", parse("<r></r><broken", new Log()));
    }

    @Test
    void truncatedInputIsMinusTwoAndInitStartsWithNoElementOpen() throws Exception {
        Log log = new Log();
        assertEquals("<r1[]null <a2[]x error-2", parse("<r><a>x", log));
        assertEquals("<r1[]null /r1", again("<r/>", log));
    }

    @Test
    void handlerExceptionIsMinusTwo() throws Exception {
        assertEquals("<r1[]null <boom2[]null error-2", parse("<r><boom/><a/></r>", new Log()));
    }

    @Test
    void cancelIsMinusTenAndStaysCancelled() throws Exception {
        Log log = new Log();
        assertEquals("<r1[]null <stop2[]null error-10", parse("<r><stop/><a/></r>", log));
        assertEquals("error-10", again("<r/>", log));
    }
}
