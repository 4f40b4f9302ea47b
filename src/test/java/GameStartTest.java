import static org.junit.Assert.*;

import org.junit.Test;

public class GameStartTest {

	/** The MIDlet shows the game canvas, and the logo scene loads the data and returns to the logo. */
	@Test
	public void midletStartsAndLogoSceneLoads() throws Exception {
		GameScreen canvas = GameDriver.boot();
		assertSame(canvas, GameDriver.midlet.display.getCurrent());
		assertEquals(92, GameScreen2.state);
		assertNotNull(GameScreen2.random);
		assertTrue(GameScreen.frameCount >= 66);
	}
}
