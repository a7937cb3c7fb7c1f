/*
 * Reports serial status on reads; a write with bit 2 set flushes the output latch and marks the
 * computer running when the send succeeds.
 */
package hal8999.c80.port;

import hal8999.emu.OutputLatch;
import hal8999.emu.device.bus.Port;
import hal8999.c80.tape.Computer;
import hal8999.c80.peripheral.SerialBoard;

public final class ControlPort extends Port {

	private Computer computer;
	private SerialBoard serial;
	private OutputLatch latch;

//##################################################
//## コントロールポート
//##################################################

	/** コンストラクタ */
	public ControlPort( Computer computer, SerialBoard serial, OutputLatch latch ){
		this.computer = computer;
		this.serial = serial;
		this.latch = latch;
	}

	protected final int getMask(){ return 0x20; }
	/**
	 * Keeps bit 5 of the incoming value and ORs in the serial flag.
	 */
	protected final int read( int v ){ return (v & 0x20) | serial.flag; }
	protected final void write( int v ){
		// Bit 2 is the strobe. It is cleared right after it is seen, so latch.strobe is false
		// after every write. Modes 0 and 1 count as sent without calling the device.
		boolean st = (v & 0x04) == 0x04;
		latch.strobe = st;

		// ストローブ時にデータを出力
		boolean sent = false;
		if( st ){
			latch.strobe = false;
			switch( latch.mode ){
			case 0:
			case 1: sent = true; break;
			default: sent = latch.device.send( latch.data ); break;
			}
		}

		if( sent ) computer.setRunning( true );
	}
}
