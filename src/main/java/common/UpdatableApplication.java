package common;

import java.io.IOException;

/**
 * An application that can check for and install updates of itself.
 */
public interface UpdatableApplication {

	String getApplicationTitle();

	void checkUpdates(boolean autoInstall, boolean checkAfterUpdate);

	boolean isUpdateAvailable() throws IOException;

}
