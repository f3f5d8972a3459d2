import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The emulator's own J2SE device for the job tests (AppHarness passes it with --device), without two
 * races of MicroEmulator 2.0.4 that a phone does not have and that made tests fail at random:
 * - EventDispatcher.put checks its scheduled paint event under its own lock while the event thread
 *   clears it under another, so a repaint from an app thread can throw a NullPointerException. The
 *   throw comes before put has changed anything, so this device's dispatcher tries once more, and
 *   then finds the field cleared.
 * - MemoryRecordStoreManager (--rms memory) has no locking: a store created on another thread while
 *   the store list is built overflows it. This device gives the emulator one whose list, open and
 *   delete are synchronized (Common.initParams keeps a manager that is already set).
 */
public class TestDevice extends J2SEDevice {

    private final UIFactory ui = new UIFactory() {
        final UIFactory own = TestDevice.super.getUIFactory();

        public EventDispatcher createEventDispatcher(Display display) {
            EventDispatcher dispatcher = new EventDispatcher() {
                public void put(Event event) {
                    try {
                        super.put(event);
                    } catch (NullPointerException e) {
                        super.put(event);
                    }
                }
            };
            Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
            thread.setDaemon(true);
            thread.start();
            return dispatcher;
        }

        public AlertUI createAlertUI(Alert alert) {
            return own.createAlertUI(alert);
        }

        public CanvasUI createCanvasUI(Canvas canvas) {
            return own.createCanvasUI(canvas);
        }

        public CommandUI createCommandUI(Command command) {
            return own.createCommandUI(command);
        }

        public FormUI createFormUI(Form form) {
            return own.createFormUI(form);
        }

        public ListUI createListUI(List list) {
            return own.createListUI(list);
        }

        public TextBoxUI createTextBoxUI(TextBox textBox) {
            return own.createTextBoxUI(textBox);
        }
    };

    public TestDevice() {
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public synchronized String[] listRecordStores() {
                return super.listRecordStores();
            }

            public synchronized RecordStore openRecordStore(String name, boolean create)
                    throws RecordStoreNotFoundException {
                return super.openRecordStore(name, create);
            }

            public synchronized void deleteRecordStore(String name) throws RecordStoreException {
                super.deleteRecordStore(name);
            }
        });
    }

    public UIFactory getUIFactory() {
        return ui;
    }
}
