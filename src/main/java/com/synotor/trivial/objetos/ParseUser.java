/*
 * Describes a player by numeric ID, name, photo URL and score, and converts that data to and from
 * other forms. convertToDic writes the fields into a JSONObject under the keys name, photo, score
 * and id. initFromDicAndID reads the first three of those keys back and takes the ID from a
 * separate argument. initFromBundle builds a player from string values in an Android Bundle. A new
 * instance starts with ID -1, empty strings and score 0.
 */
package com.synotor.trivial.objetos;

import android.os.Bundle;

import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.Utils;

import org.json.JSONObject;

public class ParseUser {
    public long playerID;
    public String tempFacebookID;

    public String name;
    public String photoUrl;

    public long gameScore;

    public ParseUser()
    {
        this.playerID=-1;
        this.tempFacebookID = "";
        this.name="";
        this.photoUrl="";
        this.gameScore=0;
    }

    /**
     * putOpt skips null values, so a null name or photo leaves that key out. Any exception is
     * printed, and the partly filled object is still returned.
     */
    public JSONObject convertToDic()
    {
        JSONObject jObj = new JSONObject();
        try {
            jObj.putOpt("name", this.name);
            jObj.putOpt("photo", this.photoUrl);
            jObj.putOpt("score", this.gameScore);
            jObj.putOpt("id", this.playerID);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return jObj;

    }

    /**
     * The id key written by convertToDic is not read here; the caller supplies the ID.
     */
    public static ParseUser initFromDicAndID(JSONObject userDic, long playerID){
        ParseUser myInit = new ParseUser();

        // With no dictionary, name and photo become null rather than empty, and the ID comes from
        // the default user ID constant.
        if(userDic == null){

            myInit.name = null;
            myInit.photoUrl = null;
            myInit.gameScore = 0;
            myInit.playerID = Long.parseLong(Constants.DEFAULT_USER_ID);

        }else{

            myInit.name = userDic.optString("name");
            myInit.photoUrl = userDic.optString("photo");
            myInit.gameScore = userDic.optInt("score",0);
            myInit.playerID = playerID;

        }

        return myInit;

    }

    public static ParseUser initFromBundle(Bundle bundle)
    {
        ParseUser myInit = new ParseUser();

        String idFacebook = bundle.getString("idFacebook");

        String photo = "";
        // The photo stays empty unless the stored id is non-empty; otherwise it is built from the
        // profile picture URL template.
        if(!Utils.isEmptyDB(idFacebook))
            photo = "http://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", idFacebook);

        myInit.name = bundle.getString("nomeUtilizador");
        myInit.photoUrl = photo;
        myInit.gameScore = 0;
        // The ID arrives as a string and is parsed to a number.
        myInit.playerID = Integer.parseInt(bundle.getString("idUtilizador"));

        return myInit;
    }
}
