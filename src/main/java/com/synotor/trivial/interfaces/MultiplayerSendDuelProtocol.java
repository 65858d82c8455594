/*
 * Callback for sending a duel. It reports success together with an error code, which is either no
 * error or a connection error.
 */
package com.synotor.trivial.interfaces;

public interface MultiplayerSendDuelProtocol {

	public static enum MultiplayerSendErrors {
		MultiplayerSendErrorNil,
		MultiplayerSendErrorConnectionError
	}

	public void duelSentSuccessful(boolean success, MultiplayerSendErrors error);
}
