import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameStartTest {

	@BeforeClass
	public static void boot() throws Exception {
		MicroEmuTestSupport.init();
	}

	/** The MIDlet shows the game canvas, and the logo scene loads the data and returns to the logo. */
	@Test
	public void midletStartsAndLogoSceneLoads() throws Exception {
		final GameMidlet m = new GameMidlet();
		MIDletBridge.setCurrentMIDlet(m);
		m.startApp();
		MicroEmuTestSupport.await(() -> m.display.getCurrent() == m.canvas);
		MicroEmuTestSupport.await(() -> Equipment.itemTable != null && GameScreen2.state == 92);
		assertNotNull(GameScreen2.random);
		m.destroyApp(true);
	}
}
