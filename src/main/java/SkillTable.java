/**
 * Static table of Achievement entries.
 */
public final class SkillTable {

    static Achievement[] skills = null;

    /**
     * Throws on a null argument.
     */
    static String getDescription(Achievement a) {
        String s = "";
        return s = a.description;
    }
}
