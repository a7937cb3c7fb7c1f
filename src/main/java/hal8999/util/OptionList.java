package hal8999.util;

/**
 * A list of menu choices: labels (null hides an entry), their values, which are enabled and which
 * is selected, and a mask for option flags.
 */
public final class OptionList {

	public String[] labels;
	public Object[] value;
	public boolean[] enabled;
	/** Number of enabled entries. */
	public int length;
	public int defaultIndex;
	public int selectedIndex;
	public Object selectedValue;
	/** Keeps a selection even when its entry gets disabled. */
	public boolean keepSelection;
	private final int mask;

	public OptionList() {
		this(new String[0], null, 0);
	}

	/** With no values the labels are the values. */
	public OptionList(String[] labels, Object[] values, int mask) {
		this.labels = labels;
		this.value = values != null ? values : labels;
		this.mask = mask;
		enabled = new boolean[labels.length];
		for (int i = 0; i < labels.length; i++) {
			if (enabled[i] = labels[i] != null) length++;
		}
		if (value.length > 0) selectedValue = value[0];
	}

	/** The values are the entries' indexes counted from first. */
	public OptionList(String[] labels, byte first) {
		this(labels, indexes(labels.length, first), 0xFF);
	}

	private static Object[] indexes(int n, int first) {
		Object[] v = new Object[n];
		for (int i = 0; i < n; i++) v[i] = first + i;
		return v;
	}

	public int applyMask(int flags) {
		return flags & mask;
	}

	public void select(int index) {
		selectedIndex = index;
		selectedValue = value[index];
	}
}
