import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

/**
 * Starts the game once per test JVM as the MIDlet does, lets the game thread run the logo scene's
 * loading, then stops that thread so tests drive update, paint and keys one frame at a time.
 */
final class GameDriver {
	static GameMidlet midlet;
	static GameScreen canvas;

	/**
	 * Only the first call boots; later calls return the same canvas, so every test class in the
	 * JVM shares one game and its static state.
	 */
	static synchronized GameScreen boot() throws Exception {
		if (canvas != null)
			return canvas;
		MicroEmuTestSupport.init();
		midlet = new GameMidlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		// Waits until the logo scene has finished loading: the canvas exists, the item table is
		// loaded and the state is back at 92.
		MicroEmuTestSupport.await(() -> midlet.canvas != null && Equipment.itemTable != null && GameScreen2.state == 92);
		canvas = midlet.canvas;
		// The loop ends by destroying its MIDlet, so it is handed a stand-in to destroy.
		canvas.midlet = new GameMidlet();
		// The loop is stopped and joined so that no frame runs alongside the update and paint
		// calls the tests make.
		canvas.stopLoop();
		canvas.thread.join();
		// The real MIDlet is put back only after the join, so the loop's ending never destroys it.
		canvas.midlet = midlet;
		MIDletBridge.setCurrentMIDlet(midlet);
		// Tests start from an unpaused game.
		GameScreen.paused = false;
		return canvas;
	}

	/** Runs n frames: a paint, then an update, as the game loop does. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			paint();
			canvas.update();
		}
	}

	/** Runs frames until cond holds, failing after 2000. */
	static void until(Callable<Boolean> cond) throws Exception {
		// cond is checked before each frame, so a cond that already holds runs no frame. At most
		// 2002 frames run before the failure reports the state.
		for (int i = 0; !cond.call(); i++) {
			if (i > 2000)
				throw new AssertionError("state " + GameScreen2.state);
			frames(1);
		}
	}

	/** A key press and release, then one frame. */
	static void key(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(keys[i]);
			canvas.keyReleased(keys[i]);
			frames(1);
		}
	}

	static Image paint() {
		Image img = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		Graphics g = img.getGraphics();
		canvas.paint(g);
		return img;
	}

	/** To the main menu: past the logo (music on) the first time, else back from the game. */
	static void toMenu() throws Exception {
		boot();
		if (GameScreen2.state == 92) {
			until(() -> {
				if (GameScreen2.state == 92)
					canvas.keyPressed(-6);
				return GameScreen2.state == 21;
			});
			return;
		}
		// Together with pendingAction 1, this asks the game to return to state 21. One frame lets
		// the game act on the request before the wait starts.
		canvas.subCode = 21;
		canvas.pendingAction = 1;
		frames(1);
		until(() -> GameScreen2.state == 21);
	}

	/** A new game from the main menu, naming the hero in the name form as a player would. */
	static GameScreen2 newGame(String name) throws Exception {
		toMenu();
		canvas.pendingAction = 0;
		return nameHero(name);
	}

	/** Waits for the name form of a new game and confirms it with the name. */
	static GameScreen2 nameHero(String name) throws Exception {
		until(() -> canvas.screenState == 11);
		SettingsForm form = SettingsForm.getInstance(canvas);
		MicroEmuTestSupport.await(() -> midlet.display.getCurrent() == form.form);
		((TextField) form.form.get(0)).setString(name);
		Field ok = SettingsForm.class.getDeclaredField("confirmCommand");
		ok.setAccessible(true);
		form.commandAction((Command) ok.get(form), form.form);
		MicroEmuTestSupport.await(() -> midlet.display.getCurrent() == canvas);
		// Lets the canvas settle after it becomes current again before the first key.
		Thread.sleep(100);
		// The game paused while the form hid it, and a key resumes it.
		key(0);
		// the first title's reward dialog
		until(() -> GameScreen2.state == 7);
		key(-5);
		return GameScreen2.instance;
	}

	private GameDriver() {}
}
