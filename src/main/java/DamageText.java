/** 飘字: a number that grows over ten steps above a unit */
public final class DamageText {
	int value;
	int scale;
	boolean critical;
	boolean heal;
	boolean burst;

	/**
	 * Grows by one step per call. Nothing here caps the scale.
	 */
	void advance() {
		scale++;
	}
}
