/**
 * 角色动画缓存: one entry per sprite key, loaded on first use.
 */
public final class AnimationCache {
	/**
	 * Indexed by unit type id, with one slot per type filled by DataLoader.readMonsters; null
	 * until monsters are loaded.
	 */
	static CacheEntry[] entries = null;

	AnimationCache(GameScreen2 game) {
	}

	/**
	 * Linear search by key; returns null when no entry matches.
	 */
	static CacheEntry getEntry(int key) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != null && entries[i].key == key)
				return entries[i];
		}
		return null;
	}

	static Animation getAnimation(int typeIdx) {
		CacheEntry entry = getEntry(Combatant.unitTypes[typeIdx].cacheKey);
		// The animation is built on first request and then reused.
		if (entry.animation == null)
			entry.animation = new Animation(entry.name);
		return entry.animation;
	}
}
