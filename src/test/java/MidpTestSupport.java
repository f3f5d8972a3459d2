/*
 * Sets up, once per JVM, the headless emulator environment that lcdui and record-store code need
 * outside the running app. The pieces are a device built from an emulator context, a MicroEmulator
 * whose record stores live in memory, and a current MIDlet registered with MIDletBridge. init
 * wires them in a fixed order: device first, then the store manager bound to the emulator, then
 * the bridge's emulator, this thread's MIDletContext and the current MIDlet. It then sets a flag
 * so later calls return at once. Tests read midlet after init, may fill APP_PROPERTIES for
 * property lookups, and call clearRecordStores to empty the same in-memory manager.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.DisplayComponent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * For tests of single classes without starting the app: a MicroEmulator device (needed by every
 * lcdui class), record stores in memory and a current MIDlet. Call init() before any lcdui class
 * (CommandBar included) is touched.
 */
public final class MidpTestSupport {

    /**
     * The emulator's getAppProperty looks keys up here on every call, so tests can add MIDlet
     * properties at any time; a key that was never put gives null.
     */
    public static final Hashtable APP_PROPERTIES = new Hashtable();
    /**
     * Null until init has run; the MIDlet that tests hand to Settings.load and Display.getDisplay.
     */
    public static TestMIDlet midlet;
    /**
     * Created in init and shared by the emulator's getRecordStoreManager and clearRecordStores, so
     * both see the same stores.
     */
    private static MemoryRecordStoreManager rms;
    /**
     * Read and set only inside the synchronized init, so test classes started concurrently build
     * the environment once.
     */
    private static boolean initialised;

    /**
     * Lifecycle methods are empty: this class only registers the MIDlet as current and never calls
     * startApp itself.
     */
    public static class TestMIDlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private MidpTestSupport() {
    }

    /**
     * A second or later call returns at once, so every test class shares the device, stores and
     * MIDlet from the first call.
     */
    public static synchronized void init() throws Exception {
        if (initialised) {
            return;
        }
        // Set before any device or display object is built, so the J2SE device classes run without
        // a screen.
        System.setProperty("java.awt.headless", "true");
        // The device display is given the context itself; the other parts are plain objects
        // created together with the context.
        final EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return dc;
            }

            public InputMethod getDeviceInputMethod() {
                return im;
            }

            public DeviceDisplay getDeviceDisplay() {
                return dd;
            }

            public FontManager getDeviceFontManager() {
                return fm;
            }

            // Names resolve against this class, so resources come from the test classpath.
            public InputStream getResourceAsStream(String name) {
                return MidpTestSupport.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The device has to exist before any lcdui class is used; it is built as a J2SEDevice from
        // the default location with this class's loader.
        DeviceFactory.setDevice(DeviceImpl.create(ctx, MidpTestSupport.class.getClassLoader(),
            DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // Created before the emulator because the emulator's getRecordStoreManager returns it, and
        // rms.init then binds it back to that emulator.
        rms = new MemoryRecordStoreManager();
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return rms;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return (String) APP_PROPERTIES.get(key);
            }

            public InputStream getResourceAsStream(String name) {
                return MidpTestSupport.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The order is deliberate: the bridge gets the emulator and this thread gets a
        // MIDletContext before the MIDlet is constructed and made current.
        rms.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new TestMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        // Set only after every step succeeds, so an exception above leaves the flag false and the
        // next call runs init again.
        initialised = true;
    }

    /** Deletes every record store. */
    public static void clearRecordStores() {
        // Empties the in-memory manager created by init, so it is only usable after init.
        rms.deleteStores();
    }
}
