/** 菜单背景上飘动的云 */
public final class Particle {
	/**
	 * No methods here, so whatever owns a cloud updates these fields directly.
	 */
	int x, y, sequence, frame;
}
