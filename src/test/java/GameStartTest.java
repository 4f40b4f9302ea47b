import static org.junit.Assert.*;

import org.junit.Test;

public class GameStartTest {

	/**
	 * The MIDlet shows the game canvas, whose thread runs the logo scene's loading back to the logo
	 * (GameDriver.boot waits for that).
	 */
	@Test
	public void midletStartsAndLogoSceneLoads() throws Exception {
		// The game is booted once per JVM, so this test holds whichever test class runs first.
		GameScreen canvas = GameDriver.boot();
		assertSame(canvas, GameDriver.midlet.display.getCurrent());
		assertNotNull(Equipment.itemTable);
		assertNotNull(GameScreen2.random);
	}
}
