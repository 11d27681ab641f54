/*
 * Drives the first launch through the running game. It waits for the app screen, presses a key
 * while loading, then picks the first language with FIRE. It answers the sound question with the
 * left soft key and expects the main menu with sound switched on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartGoesThroughLanguageAndSoundToTheMainMenu() throws Exception {
        GameHarness.launch();
        // Polls every millisecond until the screen object exists and its state has reached 1.
        while (AppScreen.instance == null || AppScreen.instance.state < 1) {
            Thread.sleep(1);
        }
        // * while the resources load: no panel takes a code yet
        GameCanvas.instance.keyPressed(GameHarness.STAR);
        GameHarness.waitForFirstPanel();
        // There are two language codes, as the /lang file lists en and de.
        assertEquals(2, AppScreen.langCount);
        final ScrollForm languages = GameHarness.panel();
        assertTrue("language menu first", (languages.flags & 0x800) != 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the sound question", new GameHarness.Condition() {
            public boolean holds() {
                return (GameHarness.panel().flags & 0x1000) != 0;
            }
        });
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the main menu", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.panel() == AppScreen.instance.rootPanel;
            }
        });
        assertTrue("sound on", AppScreen.getFlag(1) > 0);
    }
}
