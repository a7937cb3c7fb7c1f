package hal8999.c80.port;

import hal8999.emu.OutputLatch;
import hal8999.emu.device.bus.Port;
import hal8999.c80.tape.Computer;
import hal8999.c80.peripheral.PrinterBoard;
import hal8999.c80.peripheral.SerialBoard;

public final class ControlPort extends Port {

	private Computer memory;
	private SerialBoard status;
	private OutputLatch latch;

//##################################################
//## コントロールポート
//##################################################

	/** コンストラクタ */
	public ControlPort( Computer mem, SerialBoard ser, OutputLatch lch ){
		memory = mem;
		status = ser;
		latch = lch;
	}

	protected final int getMask(){ return 0x20; }
	/**
	 * Only bit 5 of the incoming value survives; the other bits come from the serial board's flag.
	 */
	protected final int read( int v ){ return (v & 0x20) | status.flag; }
	protected final void write( int v ){
		OutputLatch lch = latch;
		boolean st = (v & 0x04) == 0x04;
		if( lch.strobe != st ) lch.strobe = st;

		// ストローブ時にデータを出力
		boolean b = false;
		// A write with bit 2 set is a strobe. The latch strobe is cleared again at once. Modes 0
		// and 1 always count as sent; other modes depend on the device's reply.
		if( st ){
			lch.strobe = false;
			switch( lch.mode ){
			case 0: b = true; break;
			case 1: { PrinterBoard printer = lch.printer; int dt = lch.data; b = true; break; }
			default: b = lch.device.send( lch.data ); break;
			}
		}

		// Running is set only when the data was taken.
		if( b ) memory.setRunning( true );
	}
}
