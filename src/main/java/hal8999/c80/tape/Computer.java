package hal8999.c80.tape;

/**
 * The machine as its ports see it.
 */
public interface Computer {

	/** false holds the CPU (its ready line drops); true lets it run. */
	void setRunning(boolean run);
}
