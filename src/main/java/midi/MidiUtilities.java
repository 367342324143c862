/*
 * Opens every MIDI input device it can when first needed, and routes all of their messages through
 * one shared receiver. The receiver turns note-on, note-off, control-change and program-change
 * messages into calls on the registered listeners. Devices are opened only when addListener first
 * creates the single instance; removeListener and close do nothing before that. close closes the
 * opened devices but keeps the instance, so a later addListener does not reopen them.
 */
package midi;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

public final class MidiUtilities
{
	/**
	 * Indexed by note number modulo 12, so C is pitch class 0.
	 */
	private static final String[] NOTE_NAMES = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	/**
	 * Filled by the constructor and emptied by _close, so a second close finds nothing left to
	 * close.
	 */
	private final List<MidiDevice> openDevices = new ArrayList<MidiDevice>();
	/**
	 * Listeners in registration order; _addListener keeps out duplicates.
	 */
	private final List<MidiCommandListener> listeners = new ArrayList<MidiCommandListener>();

	private static MidiUtilities instance;

	private MidiUtilities()
	{
		// Java runs field initializers before the constructor body, so RECEIVER is already set
		// here even though it is declared further down.
		for(MidiDevice.Info deviceInfo : MidiSystem.getMidiDeviceInfo())
		{
			// A device that throws MidiUnavailableException is skipped and the loop goes on with
			// the next one.
			try
			{
				MidiDevice midiDevice = MidiSystem.getMidiDevice(deviceInfo);
				// getMaxTransmitters returns -1 for an unlimited count, so both limited and
				// unlimited transmitters pass this test.
				if(midiDevice.getMaxTransmitters() != 0)
				{
					midiDevice.open();
					openDevices.add(midiDevice);
					midiDevice.getTransmitter().setReceiver(RECEIVER);
				}
			}
			catch(MidiUnavailableException e)
			{
			}
		}
	}

	private static MidiUtilities getInstance()
	{
		if(instance == null)
			instance = new MidiUtilities();

		return instance;
	}

	private void fireNoteOn(int channel, int key, int velocity)
	{
		for(MidiCommandListener listener : listeners)
			listener.noteOn(channel, key, velocity);
	}

	private void fireNoteOff(int channel, int key)
	{
		for(MidiCommandListener listener : listeners)
			listener.noteOff(channel, key);
	}

	private void fireControlChange(int channel, int controller, int value)
	{
		for(MidiCommandListener listener : listeners)
			listener.controlChange(channel, controller, value);
	}

	private void fireProgramChange(int channel, int program)
	{
		for(MidiCommandListener listener : listeners)
			listener.programChange(channel, program);
	}

	private final Receiver RECEIVER = new Receiver()
	{
		@Override
		public void send(MidiMessage message, long timeStamp)
		{
			if(message instanceof ShortMessage)
			{
				ShortMessage shortMessage = (ShortMessage)message;
				// getCommand strips the channel bits, and all system messages report 0xF0, which
				// the case below drops.
				switch(shortMessage.getCommand())
				{
				case ShortMessage.NOTE_ON:
					if(shortMessage.getData2() == 0) // note on with velocity 0 means note off
						fireNoteOff(shortMessage.getChannel(), shortMessage.getData1());
					else
						fireNoteOn(shortMessage.getChannel(), shortMessage.getData1(), shortMessage.getData2());
					break;
				case ShortMessage.NOTE_OFF:
					fireNoteOff(shortMessage.getChannel(), shortMessage.getData1());
					break;
				case ShortMessage.CONTROL_CHANGE:
					fireControlChange(shortMessage.getChannel(), shortMessage.getData1(), shortMessage.getData2());
					break;
				case ShortMessage.PROGRAM_CHANGE:
					fireProgramChange(shortMessage.getChannel(), shortMessage.getData1());
					break;
				case 0xf0: // system messages are ignored
					break;
				// Other channel messages, such as pitch bend or aftertouch, reach no listener and
				// are only reported on standard error.
				default:
					System.err.println("Unknown command " + shortMessage.getCommand());
				}
			}
		}

		@Override
		public void close()
		{
		}
	};

	private void _addListener(MidiCommandListener listener)
	{
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	private void _removeListener(MidiCommandListener listener)
	{
		listeners.remove(listener);
	}

	private void _close()
	{
		for(MidiDevice device : openDevices)
			device.close();
		openDevices.clear();
	}

	public static void addListener(MidiCommandListener listener)
	{
		getInstance()._addListener(listener);
	}

	public static void removeListener(MidiCommandListener listener)
	{
		if(instance != null)
			instance._removeListener(listener);
	}

	public static void close()
	{
		if(instance != null)
			instance._close();
	}

	public static String noteToString(int noteNumber)
	{
		// For example, 60 gives NOTE_NAMES[0] and octave 60 / 12 - 1 = 4, so "C4"; 69 gives "A4".
		// The note number must be zero or more, because a negative remainder would be an invalid
		// index.
		return NOTE_NAMES[noteNumber % NOTE_NAMES.length] + ((noteNumber / NOTE_NAMES.length) - 1);
	}
}
