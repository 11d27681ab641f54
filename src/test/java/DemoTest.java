/*
 * Runs the game in a child JVM because demo mode is read from /lang when the game starts. The test
 * writes a copy of the shipped /lang, with writeUTF strings appended, into a temporary folder and
 * puts that folder first on the child's class path, so the child's getResourceAsStream("/lang")
 * finds the copy. The child runs main, which plays the demo through GameHarness and reports the
 * outcome as its exit code. The parent collects the child's whole output and asserts exit code 0,
 * using the text after the last "DEMO:" as the failure message.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Plays a demo: a second JVM runs the game with a folder first on its class path that holds the shipped /lang
 * with the demo key and the English demo message and link added (key/value pairs run to the end of /lang).
 */
public class DemoTest {
    static final String MESSAGE = "The demo is over.", LINK = "http://localhost/full";

    @Test
    public void theDemoClockEndsTheGameAndOffersTheDemoMessageAndLink() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "demo-lang-" + System.nanoTime());
        dir.mkdirs();
        File lang = new File(dir, "lang");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(lang));
        InputStream shipped = DemoTest.class.getResourceAsStream("/lang");
        for (int b; (b = shipped.read()) >= 0;) {
            out.write(b);
        }
        // writeUTF writes a two-byte length and then modified UTF-8, the form that
        // DataInputStream.readUTF reads back.
        out.writeUTF("demo");
        out.writeUTF("demoMsg__en");
        out.writeUTF(MESSAGE);
        out.writeUTF("demoURL__en");
        out.writeUTF(LINK);
        out.close();
        // redirectErrorStream merges stderr into the output read below, so the log holds both
        // streams. Reading to the end before waitFor keeps the child from stalling on a full pipe.
        Process game = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"),
                "DemoTest").redirectErrorStream(true).start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        InputStream in = game.getInputStream();
        for (int b; (b = in.read()) >= 0;) {
            log.write(b);
        }
        int exit = game.waitFor();
        lang.delete();
        dir.delete();
        String text = log.toString();
        // lastIndexOf returns -1 when "DEMO:" is absent, and Math.max turns that into 0, so the
        // whole log becomes the message.
        assertEquals(text.substring(Math.max(0, text.lastIndexOf("DEMO:"))), 0, exit);
    }

    /** The demo run in the second JVM: exits 0 when it went as it should, else prints why after "DEMO:". */
    public static void main(String[] args) throws Exception {
        try {
            play();
        } catch (Throwable e) {
            System.out.println("DEMO: " + e);
            System.exit(1);
        }
        // System.exit ends the child JVM even while game threads are still running, so the
        // parent's waitFor returns.
        System.exit(0);
    }

    static void check(String what, boolean holds) {
        if (!holds) {
            throw new AssertionError(what);
        }
    }

    static void play() throws Exception {
        GameHarness.start();
        check("demo read from /lang", AppScreen.demoMode);
        GameHarness.toMainMenu();
        GameHarness.newGameToRoomZero();
        final int start = GameMenu.demoTimeLeft;
        GameHarness.waitFor("the demo clock to run", new GameHarness.Condition() {
            public boolean holds() {
                // A drop of more than 500 from the starting value shows the clock is counting
                // down, not just sitting at a set value.
                return GameMenu.demoTimeLeft < start - 500;
            }
        });
        // Setting the clock to 2000 brings the end of the demo close, so the wait below stays
        // short.
        GameMenu.demoTimeLeft = 2000;
        GameHarness.waitFor("the end of the demo", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                if (LevelController.dialogBlocking) {
                    GameHarness.press(GameHarness.FIRE);
                }
                return AppScreen.instance.state == 2;
            }
        });
        ScrollForm panel = GameHarness.panel();
        check("the demo message", MESSAGE.equals(((Item) panel.items.elementAt(0)).text()));
        check("the full game link", panel.leftItem != null && panel.leftItem.valueIndex == 25);
        // The link is stored per language, and demoUrls is indexed by the current langIndex.
        check("the link", LINK.equals(AppScreen.demoUrls[AppScreen.langIndex]));
    }
}
