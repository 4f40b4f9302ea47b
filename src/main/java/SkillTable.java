/**
 * Holds a shared achievement array and returns an achievement's description.
 */
public final class SkillTable {

    static Achievement[] titles = null;

    static String getDescription(Achievement a) {
        return a.description;
    }
}
