package hal8999.util;

/**
 * Labels of the tile sources a display can show, and the one chosen at start.
 */
public final class TileSourceNames {

	public final String[] names;
	public final int defaultIndex;

	public TileSourceNames(String[] names, int defaultIndex) {
		this.names = names;
		this.defaultIndex = defaultIndex;
	}
}
