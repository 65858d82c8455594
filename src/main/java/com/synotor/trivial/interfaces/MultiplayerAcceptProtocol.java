/*
 * Callback for accepting a multiplayer duel. It reports success with an error code; the enum holds
 * three codes: no error, duel already started, and connection error.
 */
package com.synotor.trivial.interfaces;

public interface MultiplayerAcceptProtocol {

	public static enum MultiplayerAcceptedErrors {
		MultiplayerAcceptedErrorNil,
		MultiplayerAcceptedErrorDuelAlreadyStarted,
		MultiplayerAcceptedErrorConnectionError
	}

	public void duelAcceptedSuccessful(boolean success, MultiplayerAcceptedErrors error);
}
