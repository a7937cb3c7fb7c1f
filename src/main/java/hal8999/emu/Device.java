package hal8999.emu;

/**
 * A board in one of the machine's slots.
 */
public interface Device {

	/** The text the slot menu shows. */
	String describe();
}
