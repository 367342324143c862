package variables;

import system.DebuggableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

/**
 * Gives the system variables the debugger shows for a system, or null for a system without them.
 */
public final class VariablesProvider {
	private VariablesProvider() {
	}

	public static Variables getVariables(DebuggableSystem system) {
		if (system instanceof MasterSystem) {
			return new MasterSystemVariables((MasterSystem) system);
		}
		if (system instanceof GameBoy) {
			return new GameBoyVariables((GameBoy) system);
		}
		if (system instanceof MSX) {
			return new MSXVariables((MSX) system);
		}
		// Any other DebuggableSystem, and null, gets null; callers must check.
		return null;
	}
}
