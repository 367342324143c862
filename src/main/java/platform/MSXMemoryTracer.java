package platform;

import components.cartridge.MSXCartridge;
import components.video.TMS9918A;

import system.MSX;

/**
 * The memory tracer for the MSX: its Z80 is traced as on the Master System, the VDP, SN76489 PSG
 * and FM register writes are recorded the same way. VRAM is typed by the VDP's tables (name
 * table: tilemap, sprite attribute and pattern tables: sprites, the rest: tiles), and the V9938
 * palette takes two writes per entry.
 */
public class MSXMemoryTracer extends SMSMemoryTracer {
	/**
	 * Read on every lookup, so the table bases follow the registers the program has written most
	 * recently.
	 */
	private final TMS9918A.State vdp;

	protected MSXMemoryTracer(MSX system, MSXCartridge cartridge) {
		super(system, cartridge);
		vdp = system.getState().getVDPstate();
	}

	@Override
	protected int getVRAMdataType(int address) {
		// Table bases from the VDP registers: register 5 value 0x36 gives 0x1B00, register 2 value
		// 0x06 gives 0x1800, register 6 value 0x07 gives 0x3800.
		final int spriteAttributes = (vdp.getReg(5) & 0x7f) << 7;
		final int names = (vdp.getReg(2) & 0x0f) << 10;
		final int spritePatterns = (vdp.getReg(6) & 0x07) << 11;
		// Checked in this order, so where tables overlap the earlier one decides the type.
		if (address >= spriteAttributes && address < spriteAttributes + 0x80) return DATA_TYPE_SPRITE;
		if (address >= names && address < names + 0x400) return DATA_TYPE_TILEMAP;
		if (address >= spritePatterns && address < spritePatterns + 0x800) return DATA_TYPE_SPRITE;
		return DATA_TYPE_TILE;
	}

	/**
	 * E.g. data 0x07 gives entry 3, the second of its two bytes.
	 */
	@Override
	protected int getColorIndex(int data) {
		// (entry << 1 | high byte) in the low bits
		return (data & 0x1F) >> 1;
	}

	/**
	 * The cast relies on the tracer being built for an MSX, as the constructor requires.
	 */
	@Override
	protected void setListenersEnabled(boolean enable) {
		if (enable)
			((MSX)getDecoratedSystem()).addOutputListener(outputListener);
		else
			((MSX)getDecoratedSystem()).removeOutputListener(outputListener);
	}

	/**
	 * Returns 0 whenever tracing is off or the active tracer is for another system.
	 */
	public static long getVDPsource(int index) {
		// Keeps sources recorded by a tracer of another system from showing in MSX views.
		return instance instanceof MSXMemoryTracer ? SMSMemoryTracer.getVDPsource(index) : 0;
	}

	/**
	 * Same guard as for the VDP: another system's tracer yields 0.
	 */
	public static long getPSGsource(int index) {
		return instance instanceof MSXMemoryTracer ? SMSMemoryTracer.getPSGsource(index) : 0;
	}

	/**
	 * Same guard as for the VDP: another system's tracer yields 0.
	 */
	public static long getFMsource(int index) {
		return instance instanceof MSXMemoryTracer ? SMSMemoryTracer.getFMsource(index) : 0;
	}
}
