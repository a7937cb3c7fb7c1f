package hal8999.emu;

/**
 * A board that the sound engine samples once per audio sample.
 */
public interface PortHandler {

	/** Returns the next sample; p is the time of one sample in 1/64 CPU cycles. */
	int readWord(int p);

	/** As readWord, and keeps the value for getLastValue. */
	int readWordLatched(int p);

	int getLastValue();

	void setParam(int p, int value);

	String getParamName(int p);

	/** A machine reset. */
	default void reset() {}
}
