import javax.microedition.lcdui.Graphics;

/** 状态效果 (buff / debuff) on a unit, and the effect a skill carries to each target */
public final class StatusEffect {
	int kind;
	int turns;
	int value;
	int amount;
	int level;
	int skillId;
	/** 状态判定成功 */
	boolean triggered = false;
	/** 改变的是内力而不是气血 */
	boolean affectsEnergy = false;
	int iconFrame;

	/** 画状态图标: cell kind of the 14x14 strip effectFrames[0], framed while it flashes */
	static void draw(Graphics g, GameScreen2 game, int kind, int x, int y, int frame) {
		ImageUtil.drawFrame(g, game.effectFrames[0], x - 7, y - 7, 14, 14, kind);
		if (StatusOverlay.flash) {
			g.setColor(0xffffff);
			// drawRect spans width + 1 pixels, so x - 8..x + 7 is one pixel round the 14-pixel
			// cell.
			g.drawRect(x - 8, y - 8, 15, 15);
		}
	}
}
