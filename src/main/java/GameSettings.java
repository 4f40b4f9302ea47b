/** 调试设置 */
public final class GameSettings {
	/** 显示动画的身体框与攻击框 */
	static boolean showHitBoxes = false;
}
