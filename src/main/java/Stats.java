/**
 * Groups a level and experience, both starting at zero, with attributes.
 */
public final class Stats {
    int level;
    int exp = 0;
    Attributes stats;

    public Stats() { this.level = 0; }
}
