package platform;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import output.SoundAmplitudeListener;

public abstract class SoundOutput {

	private final int BUFFER_SIZE;
	
	// enable flags
	protected boolean soundEnabled;
	
	// system info
	private final boolean soundSupported; // the sound hardware supports the requested format
	
	/**
	 * Shared by all instances: building a new output closes the line of the previous one.
	 */
	private static SourceDataLine line;
	
	// audio control
	protected final int sampleRate; // in Hz
	private int volume; // (%)
	private boolean audioSync;
	
	protected byte[] buffer; // the audio data to push to the dataline
	protected int length; // number of bytes used in the buffer
	
	protected SoundAmplitudeListener amplitudeListener = SoundAmplitudeListener.NULL_LISTENER;
	
	// signed, little endian
	public SoundOutput(int sampleRate, int bufferSize, int sampleSizeInBits, int channels) {
		int bufferSz = 0;
		
		if (line != null)
			line.close();
		
		AudioFormat audioFormat = new AudioFormat(sampleRate, sampleSizeInBits, channels, true, false);
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
		
		SourceDataLine line0 = null;
		boolean sndSupported = false;
		if (AudioSystem.isLineSupported(info)) {
			try {
				line0 = (SourceDataLine) AudioSystem.getLine(info);
				// bufferSize is in milliseconds; e.g. 100 ms, 2 channels, 16 bits at 44100 Hz asks
				// for 17640 bytes.
				line0.open(audioFormat, (bufferSize * channels * (sampleSizeInBits / 8) * sampleRate) / 1000);
				line0.start();
				bufferSz = line0.getBufferSize();
				
				sndSupported = true;
			}
			catch (LineUnavailableException e) { sndSupported = false; }
		}
		
		// Stays 0 when no line could be opened; the other methods rely on soundSupported or
		// soundEnabled before touching the line.
		BUFFER_SIZE = bufferSz;
		soundSupported = sndSupported;
		line = line0;
		
		this.sampleRate = sampleRate;
	}
	
	/**
	 * enables sound output
	 * @param enabled sound is enabled if true
	 */
	public void setSoundEnabled(boolean enabled) {
		// Sound stays off on hardware without the format, whatever is requested.
		soundEnabled = (soundSupported && enabled);
		if (! enabled)
			flush();
	}
	
	/**
	 * sets the sound amplitude listener
	 * @param amplitudeListener the listener, or null for none
	 */
	public void setAmplitudeListener(SoundAmplitudeListener amplitudeListener) {
		if (amplitudeListener == null)
			this.amplitudeListener = SoundAmplitudeListener.NULL_LISTENER;
		else
			this.amplitudeListener = amplitudeListener;
	}
	
	/**
	 * gets the names of the channels
	 * @return the names of the channels
	 */
	public abstract String[] getChannelNames();
	
	/**
	 * gets the minimum amplitude of each channel
	 * @return the minimum amplitude of each channel
	 */
	public abstract int[] getChannelMinValues();
	
	/**
	 * gets the max amplitude of each channel
	 * @return the max amplitude of each channel
	 */
	public abstract int[] getChannelMaxValues();
	
	/**
	 * mutes or unmutes the audio output of the specified channel
	 * @param channel
	 * @param muted
	 */
	public abstract void setChannelMuted(int channel, boolean muted);
	
	/**
	 * sets the output volume
	 * @param volume in percent
	 */
	public void setVolume(int volume) {
		this.volume = volume;
	}
	
	/**
	 * sets whether to synchronise audio by waiting when buffer is full
	 * @param audioSync
	 */
	public void setAudioSync(boolean audioSync) {
		this.audioSync = audioSync;
	}

	// discard pending data, then fill the line with silence
	public void flush() {
		if (! soundSupported)
			return;
		
		line.flush();
		fillBuffer();
	}

	// fill the available space with 0s
	public void fillBuffer() {
		if (! soundEnabled)
			return;
		
		byte[] data = new byte[line.available()];
		line.write(data, 0, data.length);
	}
	
	protected void writeSample16bit(int value16bit) {
		// Volume is a percentage, applied before clamping to the signed 16-bit range.
		value16bit *= volume;
		value16bit /= 100;
		if (value16bit > 32767)
			value16bit = 32767;
		else if (value16bit < -32768)
			value16bit = -32768;

		// Samples past the end of the buffer are dropped until play resets length.
		if (length < buffer.length) {
			buffer[length++] = (byte) (value16bit & 0xFF);
			buffer[length++] = (byte) (value16bit >> 8);
		}
	}
	
	protected void play() {
		if (! soundEnabled)
			return;
		
		int available = line.available();
		// A completely empty line means it ran dry; it is refilled with silence and this batch is
		// dropped.
		if (available == BUFFER_SIZE)
			flush();
		else
			line.write(buffer, 0, audioSync ? length : Math.min(length, available));
		
		length = 0; // reset length
	}

}
