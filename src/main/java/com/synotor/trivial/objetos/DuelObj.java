package com.synotor.trivial.objetos;

import com.parse.ParseObject;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class DuelObj {

    public long status;

    public ParseUser player1;
    public ParseUser player2;

    public JSONArray questionArray; //Array with the questions for the duel
    public JSONObject values; //Values of the game
    public ParseObject score;
    public String objectID;
    public ParseObject pfObject;

    public Calendar creationDate; //CreationDate
    public Calendar updatedate; //Updated date

}
