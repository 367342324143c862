package msx;

import java.util.Calendar;

/**
 * RP5C01 real time clock on ports 0xB4 (register select) and 0xB5 (data). Its 13 four-bit
 * registers come in four blocks chosen by the mode register 13: block 0 holds the time, which is
 * the host's time shifted by what the program set, block 1 the alarm, the 12/24 hour switch and
 * the leap year counter, blocks 2 and 3 are battery RAM where the BIOS keeps its settings.
 * Registers read back with the upper four bits set.
 */
public class MSXRTC {
	/** Which bits of each register exist, per block */
	private static final int[][] MASKS = {
		{ 0xf, 0x7, 0xf, 0x7, 0xf, 0x3, 0x7, 0xf, 0x3, 0xf, 0x1, 0xf, 0xf },
		{ 0x0, 0x0, 0xf, 0x7, 0xf, 0x3, 0x7, 0xf, 0x3, 0x0, 0x1, 0x3, 0x0 },
		{ 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf },
		{ 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf, 0xf },
	};

	private final int[][] registers = new int[4][13];
	private int selectedRegister;
	private int mode;
	/** Difference between the time the program set and the host's time */
	private long offset;

	public int readByte(int port) {
		// Port 0 only selects a register and reads as 0xff.
		if (port == 0) return 0xff;
		final int value;
		// Registers 14 and 15 read as all ones. Block 0 is computed from the host clock on every
		// read.
		if (selectedRegister == 13) value = mode;
		else if (selectedRegister > 13) value = 0xf;
		else if ((mode & 3) == 0) value = getTime()[selectedRegister];
		else value = registers[mode & 3][selectedRegister];
		return 0xf0 | value;
	}

	public void writeByte(int port, int value) {
		if (port == 0) {
			// Four bits are kept, so 14 and 15 can be selected; writes to them are ignored.
			selectedRegister = value & 0xf;
			return;
		}
		value &= 0xf;
		if (selectedRegister == 13) mode = value;
		else if (selectedRegister < 13) {
			final int block = mode & 3;
			// Bits the register lacks are dropped. Writing 0xf to register 5 of block 0 (the tens
			// of hours) keeps 3.
			value &= MASKS[block][selectedRegister];
			if (block == 0) {
				final int[] time = getTime();
				// The whole time is read, one digit is replaced, and the result becomes a new
				// offset.
				time[selectedRegister] = value;
				setTime(time);
			}
			else registers[block][selectedRegister] = value;
		}
	}

	private Calendar getCalendar() {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis() + offset);
		return calendar;
	}

	/** The time registers: seconds, minutes, hours, day of week, day, month, year since 1980 in BCD digits */
	private int[] getTime() {
		final Calendar calendar = getCalendar();
		// Counts from 1980 and wraps at 100. For example, 2024 gives 44.
		final int year = (calendar.get(Calendar.YEAR) - 1980) % 100;
		final int[] values = { calendar.get(Calendar.SECOND), calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY),
				-1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, year };
		final int[] time = new int[13];
		for (int i = 0, reg = 0; i < values.length; i++) {
			// The -1 stands for the one-digit day-of-week register 6, and Calendar's Sunday = 1
			// becomes 0. The layout is seconds 0-1, minutes 2-3, hours 4-5, day 7-8, month 9-10,
			// year 11-12, units digit first.
			if (values[i] < 0) {
				time[reg++] = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				continue;
			}
			time[reg++] = values[i] % 10;
			time[reg++] = values[i] / 10;
		}
		return time;
	}

	private void setTime(int[] time) {
		final Calendar calendar = getCalendar();
		// The digits can form out-of-range values, so they are clamped. Register 6 is not read,
		// because Calendar derives the weekday itself.
		calendar.set(Calendar.SECOND, Math.min(59, time[1] * 10 + time[0]));
		calendar.set(Calendar.MINUTE, Math.min(59, time[3] * 10 + time[2]));
		calendar.set(Calendar.HOUR_OF_DAY, Math.min(23, time[5] * 10 + time[4]));
		calendar.set(Calendar.DAY_OF_MONTH, Math.max(1, time[8] * 10 + time[7]));
		// The registers count months 1-12 and Calendar counts 0-11. A month of 0 becomes January.
		calendar.set(Calendar.MONTH, Math.max(0, time[10] * 10 + time[9] - 1));
		calendar.set(Calendar.YEAR, 1980 + time[12] * 10 + time[11]);
		// Storing a difference keeps the set time running with the host clock.
		offset = calendar.getTimeInMillis() - System.currentTimeMillis();
	}
}
