/** 技能特效脚本: the holder of the steps, and also one step */
public final class SkillTemplate {
	GameScreen2 game;
	SkillTemplate[] steps;
	Animation anim;
	int count;
	int frame;
	/**
	 * Starts empty, never null; a test expects "middle" on 横扫's first step.
	 */
	String position = "";
	boolean ownOnly;

	SkillTemplate(GameScreen2 game) {
		this.game = game;
	}
}
