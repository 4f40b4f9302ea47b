import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** The main menu and each of its screens, reached with the keys a player presses. */
public class MenuTest {

	/**
	 * Every test starts on the menu. The first test passes the logo, and later tests come back
	 * from a game.
	 */
	@Before
	public void menu() throws Exception {
		GameDriver.toMenu();
	}

	/** Opens menu entry i (the menu starts on entry 0). */
	private static void entry(int i) {
		// Relies on the cursor being on entry 0, where toMenu leaves it.
		for (int k = 0; k < i; k++)
			GameDriver.key(-2);
		GameDriver.key(-5);
	}

	@Test
	public void startReachesTheMenuWithMusicOn() {
		assertEquals(21, GameScreen2.state);
		// On the menu, phase is the music volume, which is 40 after the start with music on.
		assertEquals(40, GameScreen2.phase);
	}

	/** Every line of the page's text fits the screen in the bitmap font that draws it. */
	private static void assertLinesFit() throws Exception {
		Field f = MainScreen.class.getDeclaredField("textLines");
		f.setAccessible(true);
		// textLines is private, so it is read by reflection.
		for (String line : (String[]) f.get(MainScreen.getInstance(GameDriver.canvas)))
			assertTrue(line, BitmapFont.measureText(line) <= GameScreen.screenWidth);
	}

	/** The link page and, with a link set, the exit page show their texts from /tt. */
	@Test
	public void linkAndExitPagesShowTheirTextsAndGoBack() throws Exception {
		entry(2);
		assertEquals(116, GameScreen2.state);
		assertTrue(MainScreen.bodies[2].startsWith("更多江湖故事"));
		assertLinesFit();
		GameDriver.paint();
		GameDriver.key(-6);
		assertEquals(21, GameScreen2.state);
		GameDriver.toMenu();
		entry(6);
		assertEquals(93, GameScreen2.state);
		assertLinesFit();
		GameDriver.paint();
		GameDriver.key(-6);
		assertEquals(21, GameScreen2.state);
	}

	@Test
	public void musicVolumeMovesInStepsOfTwentyWithinZeroToHundred() {
		entry(3);
		assertEquals(80, GameScreen2.state);
		// Four steps up from 40 would reach 120, but the volume stops at 100. Six steps down from
		// 100 reach 0 and stay there. Two steps up then give 40.
		GameDriver.key(-4, -4, -4, -4);
		assertEquals(100, GameScreen2.phase);
		for (int i = 0; i < 6; i++)
			GameDriver.key(-3);
		assertEquals(0, GameScreen2.phase);
		GameDriver.key(-4, -4);
		assertEquals(40, GameScreen2.phase);
		GameDriver.key(-7);
		assertEquals(21, GameScreen2.state);
	}

	@Test
	public void helpScrollsAndWrapsThenReturns() {
		entry(4);
		assertEquals(78, GameScreen2.state);
		// One frame fills scrollText before its length is read.
		GameDriver.frames(1);
		int lines = MainScreen.scrollText.length;
		// Two steps down from 0 give 2. Three steps up go 2, 1, 0 and then wrap to lines - 1.
		GameDriver.key(-2, -2);
		assertEquals(2, MainScreen.scrollPos);
		GameDriver.key(-1, -1, -1);
		assertEquals(lines - 1, MainScreen.scrollPos);
		GameDriver.key(-5);
		assertEquals(21, GameScreen2.state);
	}

	@Test
	public void aboutShowsTheAboutText() {
		entry(5);
		assertEquals(79, GameScreen2.state);
		// The check is > 0, so the name must appear after the start of the message.
		assertTrue(GameScreen2.message.indexOf("江湖小传") > 0);
		GameDriver.frames(1);
		assertEquals("江湖小传", MainScreen.scrollText[0]);
		GameDriver.key(-7);
		assertEquals(21, GameScreen2.state);
	}

	/** An empty slot asks whether to start a new game: no goes back to the slots, yes starts one. */
	@Test
	public void emptySlotAsksBeforeANewGame() throws Exception {
		entry(0);
		assertEquals(122, GameScreen2.state);
		// Three presses down come back to slot 0.
		GameDriver.key(-2, -2, -2);
		assertEquals(0, GameScreen2.saveSlot);
		GameDriver.key(-5);
		assertEquals(8, GameScreen2.state);
		GameDriver.paint();
		GameDriver.key(-7);
		assertEquals(122, GameScreen2.state);
		GameDriver.key(-5, -5);
		GameDriver.nameHero("阿飞");
		assertEquals(GameScreen2.WORLD, GameScreen2.state);
	}

	/** The sound form (screen state 4): confirm applies the choice, and the form gives the screen back. */
	@Test
	public void soundFormAppliesTheChoiceAndGoesBack() throws Exception {
		GameScreen canvas = GameDriver.canvas;
		// Screen state 4 selects the sound form when the form is built.
		canvas.screenState = 4;
		SettingsForm form = SettingsForm.getInstance(canvas);
		form.buildForm();
		GameDriver.midlet.display.setCurrent(form.form);
		((ChoiceGroup) form.form.get(0)).setSelectedIndex(1, true);
		Field ok = SettingsForm.class.getDeclaredField("confirmCommand");
		ok.setAccessible(true);
		form.commandAction((Command) ok.get(form), form.form);
		try {
			assertFalse(GameDriver.midlet.soundOn);
			assertEquals(0, canvas.screenState);
			MicroEmuTestSupport.await(() -> GameDriver.midlet.display.getCurrent() == canvas);
			Thread.sleep(100);
			// the game paused while the form hid it; a key resumes it
			GameDriver.key(0);
		} finally {
			// The MIDlet is shared by all later tests, so sound is switched back on even if an
			// assertion fails.
			GameDriver.midlet.soundOn = true;
		}
	}

	@Test
	public void hidingTheCanvasPausesUntilAKey() {
		GameScreen canvas = GameDriver.canvas;
		canvas.hideNotify();
		assertTrue(GameScreen.paused);
		GameDriver.key(-2);
		assertFalse(GameScreen.paused);
		assertEquals(21, GameScreen2.state);
	}
}
