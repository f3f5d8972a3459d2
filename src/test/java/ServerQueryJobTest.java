/*
 * Covers two server-message cases. The first goes through AppHarness: it acknowledges the Games
 * disclaimer, opens Members only, lets the missing name be listed, then types it and checks the
 * queryResponse the server recorded. The second builds a QueryScreen directly over two read-only
 * fields. The first field points at a 400-pixel-wide PNG from a local HttpServer. The test checks
 * the fitted image width and the help command on the form and on the next form.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/**
 * Job "server messages": the Games folder's disclaimer is shown and only acknowledged; the members
 * query of the configuration reply is shown as its form when that folder opens, a missing field is
 * listed, and the answer goes back to the server as a queryResponse. A query with help whose
 * shown field has a picture wider than the screen: the picture is fitted, and the form that
 * follows the field keeps the help command.
 */
class ServerQueryJobTest {

    /**
     * Moves to the item with the given title and opens it with key -5.
     */
    static void open(String title) throws Exception {
        AppHarness.moveTo(title, -2);
        AppHarness.key(-5);
    }

    @Test
    void disclaimerThenMembersQueryAnswered() throws Exception {
        AppHarness.startToRoot();
        open("Games");
        AppHarness.waitForText("Applications you install from here run on your phone.", 5000);
        AppHarness.command("OK");
        AppHarness.waitForText("selected=Hello MIDlet", 5000);
        AppHarness.command("Back");
        AppHarness.waitForText("selected=Games", 5000);
        open("Members only");
        AppHarness.waitFor("ResultForm", 5000);
        AppHarness.waitForText("[Member name ]", 5000);
        // Pressing Continue while the required name is empty brings up the Missing fields list.
        AppHarness.command("Continue");
        AppHarness.waitFor("Missing fields", 5000);
        AppHarness.command("OK");
        AppHarness.waitFor("ResultForm", 5000);
        AppHarness.type("Member name", "alice");
        AppHarness.command("Continue");
        AppHarness.waitForText("page=Extras selected=Members only", 10000);
        // Polls for up to about 5 seconds, since the answer may reach the server after the page
        // has changed.
        for (int i = 0; i < 50 && AppHarness.server.getQueryResponses().isEmpty(); i++) {
            Thread.sleep(100);
        }
        List<ContentServer.Entry> answers = AppHarness.server.getQueryResponses();
        assertEquals(1, answers.size(), answers.toString());
        assertEquals("members-terms", answers.get(0).get("id"));
        assertEquals("false", answers.get(0).get("cancel"));
        assertEquals("alice", answers.get(0).get("member"));
        // The request log must also name the query id.
        assertTrue(AppHarness.server.getRequests().toString().indexOf("query=members-terms") != -1);
    }

    /**
     * Builds a read-only field whose value is either the picture URL or empty.
     */
    static FieldDefinitions readOnlyField(String value) {
        Hashtable attributes = new Hashtable();
        attributes.put("readOnly", "true");
        attributes.put("value", value);
        return new FieldDefinitions(attributes, "");
    }

    static boolean hasHelp(Displayable d) throws Exception {
        // getCommands is read by reflection with access forced, to check which commands a screen
        // has.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector) commands.invoke(d)).contains(CommandBar.help);
    }

    @Test
    void widePictureFittedAndNextFormKeepsHelp() throws Exception {
        AppHarness.start();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 400x20 image is meant to be wider than the form.
        ImageIO.write(new BufferedImage(400, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        pictures.start();
        try {
            FieldDefinitions field = readOnlyField("http://127.0.0.1:" + pictures.getAddress().getPort() + "/wide.png");
            // The second field follows the first, so collectSelection gives the form for it.
            field.addNext(readOnlyField(""));
            PromptMessage message = new PromptMessage();
            message.optional = "true";
            QueryScreen query = new QueryScreen(message);
            query.addItem(field);
            ResultForm form = (ResultForm) query.createDisplayable();
            assertTrue(field.image.getWidth() <= form.getWidth(), field.image.getWidth() + " > " + form.getWidth());
            assertTrue(hasHelp(form));
            assertTrue(hasHelp(form.collectSelection()));
        } finally {
            // Stops the picture server even when an assertion fails.
            pictures.stop(0);
        }
    }
}
