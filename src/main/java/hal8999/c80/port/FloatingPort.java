/*
 * Port that claims no bits, passes read values through and ignores writes.
 */
package hal8999.c80.port;

import hal8999.emu.device.bus.Port;

public final class FloatingPort extends Port {

	protected final int getMask(){ return 0x00; }
	protected final int read( int v ){ return v; }
	protected final void write( int v ){}
}
