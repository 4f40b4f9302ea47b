/** 矩形 */
public final class Bounds {
	int x, y, width, height;

	/**
	 * Stores the four values exactly as given.
	 */
	Bounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
