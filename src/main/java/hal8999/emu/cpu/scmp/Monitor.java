package hal8999.emu.cpu.scmp;

import hal8999.emu.MemoryMap;
import hal8999.emu.device.bus.Memory;

import java.io.File;

/** PLACEHOLDER: the debugger helper replaces this. */
public final class Monitor {
	private final Ins8060 cpu;
	public <M extends Memory & MemoryMap> Monitor(Ins8060 cpu, M memory, String name, String cpuLabel) { this.cpu = cpu; }
	public boolean isTracing() { return false; }
	public int nextStep() { return cpu.run(); }
	public boolean isStepDone() { return true; }
	public void refresh() {}
	public void show() {}
	public static int loadImage(Object parent, int[] buf, int base, File file) { return 0; }
	public static int saveImage(Object parent, int[] buf, int base, File file) { return 0; }
}
