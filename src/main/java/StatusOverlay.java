/** 状态图标闪烁: set when a status lands, cleared once its icon has been drawn */
public final class StatusOverlay {
	/**
	 * One static flag for the whole game, not one per unit or status.
	 */
	static boolean flash = false;
}
