/*
 * A plain holder for two player IDs with their win and draw counts, a Parse object and its ID, the
 * last update time, and a list of games. The constructor only creates the empty games list.
 */
package com.synotor.trivial.objetos;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Calendar;

public class DuelHistory {

    public ParseObject parseObj;
    public String objectID;
    public long player1ID;
    public int draws;
    public long player2ID;
    public int player1Wins;
    public int player2Wins;

    public Calendar updatedAt; //the last modified date

    public ArrayList<DuelObj> games;


    public DuelHistory()
    {
        games = new ArrayList<DuelObj>();
    }
}
