import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

/**
 * Job "set as default": the selected channel becomes the default and is written to its store at
 * once; a later choice replaces it, and choosing the default again changes nothing.
 */
class SetDefaultJobTest {

    static String stored() throws Exception {
        byte[] bytes = StoreManager.getInstance().readBytes("BM_default");
        return Entity.read(new DataInputStream(new ByteArrayInputStream(bytes))).id;
    }

    @Test
    void selectedChannelBecomesTheStoredDefault() throws Exception {
        AppHarness.startToRoot();
        AppHarness.key(-3);
        AppHarness.waitForText("selected=Pictures", 5000);
        AppHarness.command("Set as default");
        assertEquals("pictures", stored());
        AppHarness.key(-2);
        AppHarness.waitForText("selected=Sounds", 5000);
        AppHarness.command("Set as default");
        AppHarness.command("Set as default");
        assertEquals("sounds", stored());
        assertEquals("sounds", ChannelStore.getDefault().id);
        AppHarness.waitForText("selected=Sounds", 5000);
    }
}
