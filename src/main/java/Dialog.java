/**
 * 得分记录: GameScreen reads the four saved score bytes into the screen it was given.
 */
public final class Dialog {
	Object owner;
	GameScreen entry;

	/**
	 * Keeps both references as they are given.
	 */
	Dialog(Object owner, GameScreen entry) {
		this.owner = owner;
		this.entry = entry;
	}
}
