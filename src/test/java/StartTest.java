import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartGoesThroughLanguageAndSoundToTheMainMenu() throws Exception {
        GameHarness.start();
        assertEquals(2, AppScreen.langCount);
        ScrollForm languages = GameHarness.panel();
        assertTrue("language menu first", (languages.flags & 0xa20) == 0xa20);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the sound question", GameHarness.panel() != languages);
        assertTrue("the sound question", (GameHarness.panel().flags & 0x1000) != 0);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertSame(AppScreen.instance.rootPanel, GameHarness.panel());
    }
}
