/**
 * Holds an integer value, an extra integer and a dirty flag.
 */
public class Slot {
	int value;
	int extra;
	boolean dirty = false;
	public Slot(int aValue) {
		value = aValue;
		dirty = false;
	}
	public Slot(int aValue, int aExtra) {
		value = 28;
		extra = aExtra;
	}
}
