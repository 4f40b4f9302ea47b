/*
 * Snapshots and restores every static, non-final field of the listed game classes, so a test that
 * loads its own data can put the shared tables back afterwards. save reads the values in the order
 * fields() lists them, and restore writes them back by position. Both therefore rely on fields()
 * returning the same fields in the same order each time.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Saves and restores the game's static tables, so a test may load its own data. */
final class Tables {
	private static final Class<?>[] OWNERS = {Equipment.class, SkillData.class, SkillCost.class, Combatant.class,
			AnimationCache.class, DataLoader.class, GameScreen2.class, SkillTable.class, NpcShopTable.class,
			ActionPanel.class};

	static Object[] save() throws Exception {
		List<Object> values = new ArrayList<>();
		for (Field f : fields())
			values.add(f.get(null));
		return values.toArray();
	}

	static void restore(Object[] values) throws Exception {
		List<Field> fields = fields();
		for (int i = 0; i < values.length; i++)
			fields.get(i).set(null, values[i]);
	}

	private static List<Field> fields() {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c : OWNERS) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// Final fields are skipped because they cannot be reassigned this way.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private Tables() {}
}
