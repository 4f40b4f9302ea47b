/** 一个角色动画的缓存位 */
public final class CacheEntry {
	/**
	 * Set equal to the unit type id by DataLoader.readMonsters, which is how getEntry finds it.
	 */
	int key;
	String name;
	/**
	 * Filled lazily by AnimationCache.getAnimation.
	 */
	Animation animation;
	Animation fullAnimation;
}
