package hal8999.c80.tape;

/**
 * A tape that a reader board samples: the played level and audio, and the decoder of the CPU's
 * output.
 */
public interface TapeInput {

	/** The next sample played: bit 0 the line level, bits 8-15 the audio. */
	int read();

	/** Takes the CPU's output bit for one sample and returns the audio it records (bits 8-15). */
	int encodeSample(int bit);

	int setVolume(int level);

	String describe();
}
