/*
 * Drives CommandBar against a Canvas subclass that records what it is asked to show, then counts
 * the recorded commands after each swapCommands round. Each test builds its own screen and bar, so
 * no state carries between them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CommandBar.swapCommands: what a round adds stays; what the round before showed and this one did not is removed. */
class CommandBarTest {

    /** A screen that keeps the commands it shows. */
    static class Shown extends Canvas {
        final Vector commands = new Vector();

        public void addCommand(Command c) {
            super.addCommand(c);
            // If a command that is already shown is added again, this check keeps the record free
            // of duplicates, so size() counts distinct commands.
            if (!commands.contains(c)) {
                commands.addElement(c);
            }
        }

        public void removeCommand(Command c) {
            super.removeCommand(c);
            commands.removeElement(c);
        }

        protected void paint(Graphics g) {
        }
    }

    @BeforeAll
    static void init() throws Exception {
        MidpTestSupport.init();
    }

    @Test
    void commandsNotAddedAgainGoAtTheNextSwap() {
        Shown screen = new Shown();
        CommandBar bar = new CommandBar(screen);
        bar.addCommand(CommandBar.ok);
        bar.addCommand(CommandBar.cancel);
        bar.swapCommands();
        assertEquals(2, screen.commands.size());

        bar.addCommand(CommandBar.ok);
        bar.addCommand(CommandBar.help);
        // Second round: ok is added again and stays, help is new, and cancel, shown last round but
        // not added now, is removed, leaving 2.
        bar.swapCommands();
        assertEquals(2, screen.commands.size());
        assertEquals(true, screen.commands.contains(CommandBar.ok) && screen.commands.contains(CommandBar.help));

        // A round with nothing added clears every shown command.
        bar.swapCommands();
        assertEquals(0, screen.commands.size());
    }

    @Test
    void commandsAddedAfterASwapStayUntilTheSwapAfterTheNext() {
        Shown screen = new Shown();
        CommandBar bar = new CommandBar(screen);
        // The first swap has nothing to show; ok, added after it, appears at the next swap and is
        // gone at the one after.
        bar.swapCommands();
        bar.addCommand(CommandBar.ok);
        bar.swapCommands();
        assertEquals(1, screen.commands.size());
        bar.swapCommands();
        assertEquals(0, screen.commands.size());
    }
}
