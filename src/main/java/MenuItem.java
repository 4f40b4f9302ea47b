import javax.microedition.lcdui.Image;

public final class MenuItem
{
    byte type;

    /** Display name of this menu entry. */
    String name;

    boolean visible;

    boolean enabled;

    boolean locked;

    /** Entries grouped under this menu item. */
    ItemGrade[] entries;

    boolean active;

    /** 可出售, 商城出售, 可修炼兑换, 可锻造 */
    boolean sellable;

    boolean counter;

    boolean maxCount;

    boolean forgeable;

    /** Icon image for this menu entry; null when there is none. */
    Image icon = null;

    /**
     * Linear search over entries by rank; returns null when nothing matches, and entries must not
     * be null.
     */
    final ItemGrade findById(int targetId)
    {
        for (int i = 0; i < this.entries.length; i++)
        {
            if (this.entries[i].id == targetId) {
                return this.entries[i];
            }
        }
        return null;
    }
}
