/*
 * Callback for fetched multiplayer duels. It receives either a map from MultiplayerManager return
 * type to lists of duels, or a single duel, or the send-error code explaining why no duels
 * arrived.
 */
package com.synotor.trivial.interfaces;

import com.synotor.trivial.objetos.DuelObj;
import com.synotor.trivial.utils.MultiplayerManager;

import java.util.ArrayList;
import java.util.HashMap;

public interface MultiplayerObjectDelegate {

	public void receivedDuels(HashMap<MultiplayerManager.MultiplayerReturnType, ArrayList<DuelObj>> duelsArray);
	public void receivedDuels(DuelObj duel);
	public void duelsNotReceivedDueTo(MultiplayerSendDuelProtocol.MultiplayerSendErrors error);
}
