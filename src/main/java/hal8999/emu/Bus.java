package hal8999.emu;

/**
 * The machine's bus as the boards are plugged into it.
 */
public interface Bus {
}
