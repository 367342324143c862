package output;

/**
 * A listener for sound amplitude.
 */
public interface SoundAmplitudeListener {

	/**
	 * Shared no-op listener, so callers can pass it instead of null and never need a null check
	 * before reporting amplitude.
	 */
	public static final SoundAmplitudeListener NULL_LISTENER = new SoundAmplitudeListener() {
		
		@Override
		public void amplitude(int channel, int value) {
			// do nothing
		}
	};

	public void amplitude(int channel, int value);
	
}
