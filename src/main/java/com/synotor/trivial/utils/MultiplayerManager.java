/*
 * Runs the app's duel flow on Parse: a duel is created or accepted, its question IDs and
 * per-question points are gathered in static fields, and sendDuelWithCompletionDelegate writes it
 * to the Multiplayer class and pushes a notification to the other player.
 * getMyDuelListWithDelegate runs a duel query and a Score query in parallel, and
 * notifyDelegateIfAllDone waits for both, and for the Facebook friend load run by
 * LoadUserFriendsTask, before it groups completed duels per opponent and calls the delegate. All
 * state is static and shared, so init resets it through endMultiplayer when the stored user ID
 * changes. Before a duel is sent, it is set up by createDuelWith or an accept method and then
 * filled by setQuestions and setQuestionWithIDAndScore. Sending as challenger also needs the duel
 * list loaded first, because the Score lookup reads multiplayerAllResults.
 */
package com.synotor.trivial.utils;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.synotor.trivial.R;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.MultiplayerAcceptProtocol;
import com.synotor.trivial.interfaces.MultiplayerObjectDelegate;
import com.synotor.trivial.interfaces.MultiplayerSendDuelProtocol;
import com.synotor.trivial.objetos.DuelHistory;
import com.synotor.trivial.objetos.DuelObj;
import com.synotor.trivial.objetos.ParseUser;
import com.synotor.trivial.objetos.Question;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static manager for the multiplayer duels
 */
public class MultiplayerManager {

    /**
     * This enum has the possible types that you can return from the multiplayer
     */
    public enum MultiplayerReturnType {
        MultiplayerReturnChallenges, // only the open challenges this user has received and not yet started
        MultiplayerReturnInProgressChallenges, // only the challenges that are not completed yet
        MultiplayerReturnCompleteChallenges; // only the completed challenges
    }

    /**
     * Multiplayer Type
     */
    public enum MultiplayerType {
        MultiplayerChallenger, // normal challenge that an user sends to his friends
        MultiplayerChallenged, // normal challenge that an user receives from one of his friends
        MultiplayerWorldChallenged; // normal challenge that an user receives from a random world user
    }

    /**
     * Duel state as stored in the integer "status" column of a Multiplayer row.
     */
    public enum MultiplayerStatus {
        MultiplayerStatusOpen(1),
        MultiplayerStatusInProgress(2),
        MultiplayerStatusCompleted(3);

        public int getValue() {
            return this.value;
        }

        private final int value;

        private MultiplayerStatus(int value) {
            this.value = value;
        }

        /**
         * Maps a stored status number back to its constant; any value other than 2 or 3, including
         * a missing status read as 0, is treated as open.
         */
        public static MultiplayerStatus valueOf(int value) {
            switch (value) {
                case 1:
                    return MultiplayerStatusOpen;
                case 2:
                    return MultiplayerStatusInProgress;
                case 3:
                    return MultiplayerStatusCompleted;
                default:
                    return MultiplayerStatusOpen;
            }
        }
    }

    /**
     * Outcome of a duel from the logged-in user's side, as computed by calculateResultFor.
     */
    public enum MultiplayerResult {
        MultiplayerResultILost(0),
        MultiplayerResultIWin(1),
        MultiplayerResultDraw(2);

        public int getValue() {
            return this.value;
        }

        private final int value;

        private MultiplayerResult(int value) {
            this.value = value;
        }
    }

    public static final String MultiplayerLastOpenedDate = "lastOpenedDate";
    public static final int DayToCompleteDuel = 2;
    /**
     * Set while a LoadUserFriendsTask is running so that getUserFriends and
     * getUserInvitableFriends don't start a second load; notifyDelegateIfAllDone also reads it to
     * decide whether to wait for friends.
     */
    public static boolean isCurrentlyLoadingFriends = false;

    ///////////// Static Vars //////////////////

    static String _friendsStr = null;
    /**
     * Facebook friends who have a player account, each with a real playerID; null until a load
     * succeeds.
     */
    static ArrayList<ParseUser> _userFriends = null;
    /**
     * The language section of names.json, loaded once by getRandomPlayerName and kept for later
     * calls.
     */
    private static JSONObject _randomNames;
    /**
     * Facebook friends without a player account, each marked with playerID -1 and carrying their
     * Facebook ID in tempFacebookID.
     */
    static ArrayList<ParseUser> _userInvitableFriends = null;

    /**
     * Loads the user's Facebook friends and the invitable friends from the Graph API, asks the
     * game server which of them have player accounts, and publishes both lists in onPostExecute on
     * the UI thread.
     */
    private static class LoadUserFriendsTask extends AsyncTask<String, Integer, ArrayList<ParseUser>> {

        /**
         * Results kept on the task and copied into the static lists only in onPostExecute, so a
         * failed run leaves the previous lists in place.
         */
        ArrayList<ParseUser> _friends;
        ArrayList<ParseUser> _invitable;
        /**
         * Counts finished Graph callbacks; doInBackground waits until it reaches 2, one for the
         * friends request and one for the invitable request.
         */
        int isLoadingFriendsString = 0;
        /**
         * Facebook ID to name of every friend returned by Graph; IDs the server knows are removed,
         * so what remains are friends who must be invited.
         */
        HashMap<String, String> _userMap = new HashMap<>();


        /**
         * Runs the two Graph requests one after the other with executeAndWait; each callback
         * increments the counter even when its response is empty or fails, so the wait loop can
         * finish.
         */
        private void loadFriendsString() {
            isLoadingFriendsString = 0;
            GraphRequest request = GraphRequest.newMyFriendsRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(JSONArray array, GraphResponse response) {
                            // With a null array _friendsStr stays null, and doInBackground then
                            // gives up.
                            if (array != null) {
                                _friendsStr = "";
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        JSONObject user = array.getJSONObject(i);
                                        // Builds a comma-separated list of quoted IDs for the
                                        // server query; for friends 12 and 34 it becomes
                                        // '12','34'.
                                        _friendsStr += (_friendsStr.equals("") ? "" : ",") + "'" + user.optString("id") + "'";
                                        _userMap.put(user.optString("id"), user.optString("name"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            isLoadingFriendsString++;
                        }
                    });
            Bundle parameters = new Bundle();
            // Asks for up to 5000 friends in one page; later pages are not read.
            parameters.putInt("limit", 5000);
            request.setParameters(parameters);
            request.executeAndWait();

            GraphRequest req = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/invitable_friends", new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    try {
                        JSONObject object = response.getJSONObject();
                        if (object != null) {
                            JSONArray dataList = object.getJSONArray("data");
                            if (dataList != null) {
                                _invitable = new ArrayList<>();
                                for (int i = 0; i < dataList.length(); i++) {
                                    JSONObject user = dataList.getJSONObject(i);
                                    ParseUser userObj = new ParseUser();
                                    userObj.playerID = -1;
                                    userObj.tempFacebookID = user.optString("id");
                                    userObj.name = user.optString("name");
                                    try {
                                        // Each picture level is checked before it is read, so a
                                        // friend without a picture URL is still added, with no
                                        // photo.
                                        if (user.has("picture") && user.getJSONObject("picture").has("data") && user.getJSONObject("picture").getJSONObject("data").has("url"))
                                            userObj.photoUrl = user.getJSONObject("picture").getJSONObject("data").getString("url");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    _invitable.add(userObj);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isLoadingFriendsString++;
                }
            });
            Bundle parameters2 = new Bundle();
            // Requests pictures at the pixel width of a dimension resource so the URL matches the
            // size shown in the list.
            parameters2.putString("fields", "name,picture.width(" + App.getMyResources().getDimensionPixelSize(R.dimen.image_height_smallmedium) + ")");
            parameters2.putInt("limit", 5000);
            req.setParameters(parameters2);
            req.executeAndWait();
        }

        @Override
        protected ArrayList<ParseUser> doInBackground(String... strings) {
            try {

                // Graph is queried only when no friend string is cached in memory; otherwise
                // _userMap stays empty and only the server lookup runs again.
                if (_friendsStr == null) {
                    loadFriendsString();
                    int timeOut = 20;
                    // Polls once a second for at most 20 seconds until both callbacks have
                    // reported.
                    while (isLoadingFriendsString < 2) {
                        synchronized (this) {
                            this.wait(1000);
                        }
                        if (--timeOut <= 0)
                            break;
                    }
                    // On timeout or a failed friends request the counter is reset and null is
                    // returned, so onPostExecute keeps any earlier lists.
                    if (_friendsStr == null || isLoadingFriendsString < 2) {
                        isLoadingFriendsString = 0;
                        return null;
                    }
                }

                _friends = new ArrayList<>();
                // An empty friend list from Graph falls back to the copy saved in the local DB; a
                // non-empty one replaces that saved copy.
                if (Utils.isEmptyDB(_friendsStr))
                    _friendsStr = App.DB().getValue("db_field_user_friends");
                else
                    App.DB().insertValue(_friendsStr, "db_field_user_friends");

                if (!Utils.isEmpty(_friendsStr)) {
                    // Sends the user ID and the quoted Facebook ID list to the game server, which
                    // returns one row per friend with a player account.
                    JSONArray array = ExternalAccess.downloadData("getFriends", new String[]{"idid", "idff"},
                            new String[]{App.DB().getValue("idUtilizador"), _friendsStr});

                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                JSONObject user = array.getJSONObject(i);
                                ParseUser userObj = new ParseUser();
                                userObj.playerID = user.getInt("id");
                                userObj.name = user.getString("Nome");
                                userObj.photoUrl = user.getString("Foto");
                                // A friend found on the server is taken out of _userMap so that it
                                // is not also listed as invitable.
                                String idFacebook = user.getString("idFacebook");

                                _friends.add(userObj);
                                if (_userMap.containsKey(idFacebook))
                                    _userMap.remove(idFacebook);

                            } catch (Exception e) {
                                // A malformed row is skipped and the others are still read.
                                e.printStackTrace();
                            }
                        }
                        // Friends Graph returned but the server did not know get added to the
                        // invitable list, with a picture URL built by putting their Facebook ID
                        // into the template.
                        if (_userMap.size() > 0) {
                            if (_invitable == null)
                                _invitable = new ArrayList<>();
                            for (Map.Entry<String, String> pairs : _userMap.entrySet()) {

                                ParseUser p = new ParseUser();
                                p.playerID = -1;
                                p.tempFacebookID = pairs.getKey();
                                p.name = pairs.getValue();
                                p.photoUrl = "http://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", pairs.getKey());
                                _invitable.add(p);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure leaves _friends null so onPostExecute doesn't overwrite the static
                // friend list.
                _friends = null;

            }
            return _friends;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the loading flag on cancel, or no later call could start a new load.
            isCurrentlyLoadingFriends = false;
        }

        @Override
        protected void onCancelled(ArrayList<ParseUser> parseUsers) {
            super.onCancelled(parseUsers);
            isCurrentlyLoadingFriends = false;
        }

        @Override
        protected void onPostExecute(ArrayList<ParseUser> parseUsers) {
            // Each list is published only when this run produced it; a null keeps the previous
            // list.
            if (_friends != null)
                _userFriends = _friends;
            if (_invitable != null)
                _userInvitableFriends = _invitable;
            isCurrentlyLoadingFriends = false;

            // A duel-list request may have been held back waiting for friends, so it is retried
            // here now that loading has ended.
            if (getDelegate != null) {
                notifyDelegateIfAllDone(getDelegate);
            }

        }

    }
    // Multiplayer
    public static final String drawLabel = "draw";
    public static final String loseLabel = "lose";
    public static final String winLabel = "win";
    /**
     * Set by init to the user ID followed by "Score"; endMultiplayer sets it to an empty string.
     */
    static String _userScoreKey;
    /**
     * Question IDs of the current round in play order, filled by setQuestions and sent with a new
     * challenge.
     */
    static int[] _questionsID;
    /**
     * Points per question ID for the current round; _scoreValue holds their running total.
     */
    static SparseIntArray _myScore;
    static long _scoreValue;
    public static final String player2IDLabel = "player2ID";
    public static final String player1Label = "player1";
    public static final String player1IDLabel = "player1ID";
    public static final String player2Label = "player2";
    public static final String questionsLabel = "questions";
    public static final String scoreFieldLabel = "score";
    public static final String gameCategory = "category";
    public static final String numberOfUsages = "numberOfUsages";
    /**
     * The duel being played or just sent; sendDuelWithCompletionDelegate, updateScore and
     * getScoreVar all read it.
     */
    public static DuelObj playingDuel;
    /**
     * Chooses which branch sendDuelWithCompletionDelegate takes; set by createDuelWith and the two
     * accept methods.
     */
    public static MultiplayerType typeOfMultyplayer;
    /**
     * Duel lists by kind, filled by getMyDuelListWithDelegate; null while a load is pending.
     */
    public static HashMap<MultiplayerReturnType, ArrayList<DuelObj>> allMyChallenges;
    /**
     * Per-opponent win, loss and draw history keyed by the opponent's playerID as a string; null
     * while a load is pending.
     */
    public static HashMap<String, DuelHistory> multiplayerAllResults;
    /**
     * Delegate of a pending duel-list request; the friends task uses it to finish a request that
     * was waiting on friends, and it is cleared once the delegate is called.
     */
    public static MultiplayerObjectDelegate getDelegate;
    public static boolean shouldNotReload = false;
    public static String privateUserId = Constants.DEFAULT_USER_ID;

    /**
     * Resets all multiplayer state and starts a friend load only when the user ID stored in the DB
     * differs from the one loaded, so repeated calls for the same user keep the cached data.
     */
    public static void init() {
        shouldNotReload = false;
        String setID = App.DB().getValue("idUtilizador");
        if (!setID.equals(privateUserId)) {
            endMultiplayer();

            privateUserId = setID;
            _userScoreKey = privateUserId + "Score";
            getUserFriends();
        }
    }

    /**
     * Clears every per-user cache and starts a fresh round with an empty score map and a zeroed
     * question array.
     */
    public static void endMultiplayer() {
        _friendsStr = null;
        _userFriends = null;
        _userInvitableFriends = null;
        _userScoreKey = "";
        _myScore = new SparseIntArray();
        _questionsID = new int[Constants.NUMBER_OF_QUESTIONS];
        _scoreValue = 0;
        playingDuel = null;
        multiplayerAllResults = null;
        allMyChallenges = null;
        getDelegate = null;
    }

    /**
     * Maximum number of rows read by each duel-list query.
     */
    public static final int queryLimit = 500;

    /**
     * Reads the stored unread-duel count from the local DB.
     */
    public static int getNumberOfNotifications() {

        return getNumberOfNotifications(App.DB().getValue("db_field_multiplayer_number_of_notifications"));
    }

    /**
     * An empty DB value counts as 0; any other value must be a number or parseInt throws.
     */
    public static int getNumberOfNotifications(String dbValue) {
        if (Utils.isEmptyDB(dbValue)) {
            return 0;
        }
        return Integer.parseInt(dbValue);
    }

    /**
     * Reads the stored count, adds one and writes it back.
     */
    public static void incrementNumberOfNotifications() {
        App.DB().insertValue((getNumberOfNotifications() + 1) + "", "db_field_multiplayer_number_of_notifications");
    }

    public static void clearNumberOfNotifications() {
        App.DB().insertValue("0", "db_field_multiplayer_number_of_notifications");
    }


    /**
     * Makes up a display name from random first and last names in names.json for the app language,
     * falling back to a fixed name when the asset can't be read.
     */
    public static String getRandomPlayerName() {
        String friendName = null;

        // The asset is parsed only on the first call; a failed parse caches nothing, so the next
        // call tries again.
        if (_randomNames == null) {
            try {
                AssetManager manager = App.getContext().getAssets();
                InputStream is = manager.open("names.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json = new String(buffer, "UTF-8");
                JSONObject jObj = new JSONObject(json);
                // The top-level key is a language string resource, so each locale reads its own
                // name lists.
                _randomNames = jObj.getJSONObject(App.getMyString(R.string.lingua));
            } catch (Exception e) {
                e.printStackTrace();

                // if there was an error, let's return a default name
                return "James Sheldon";
            }

        }


        try {
            JSONArray names = _randomNames.getJSONArray("first");
            JSONArray lastNames = _randomNames.getJSONArray("last");
            Random rand = new Random(System.currentTimeMillis());
            // An empty first-name array makes nextInt throw; friendName stays null and the fixed
            // fallback name is used.
            friendName = names.getString(rand.nextInt(names.length()));
            // The last name is optional, so a section with no last names gives a first name only.
            if (lastNames.length() > 0)
                friendName += " " + lastNames.getString(rand.nextInt(lastNames.length()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (friendName == null)
            friendName = "James Sheldon";

        return friendName;
    }

    ///////////// Multiplayer //////////////////

    public static void sendDuelWithCompletionDelegate(final MultiplayerSendDuelProtocol delegate) {

        // With no duel type set there is nothing to send, and the delegate gets a connection
        // error.
        if (typeOfMultyplayer == null) {
            delegate.duelSentSuccessful(false, MultiplayerSendDuelProtocol.MultiplayerSendErrors.MultiplayerSendErrorConnectionError);

        } else if (typeOfMultyplayer == MultiplayerType.MultiplayerChallenger) {
            // Challenger branch: the current user becomes player1 and the round's questions and
            // scores are stored for the challenged player to replay.
            Bundle bundle = App.DB().getValues(new String[]{"nomeUtilizador", "idUtilizador", "idFacebook", "CategoriaSelecionada"});

            ParseUser thisUser = ParseUser.initFromBundle(bundle);
            thisUser.gameScore = _scoreValue;

            JSONObject value = new JSONObject();
            try {

                // The value JSON holds the question ID list, player1's points per question and the
                // selected category; a put that throws leaves the fields added before it.
                value.putOpt(questionsLabel, IntArrayToJSONArray(_questionsID));
                value.putOpt(player1Label, SparseIntArrayToJSONObject(_myScore));
                value.putOpt(gameCategory, bundle.getString("CategoriaSelecionada"));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Looks up or creates the Score row for this pair of players; this reads
            // multiplayerAllResults, so the duel list must have been loaded.
            final ParseObject score = getScoreVar();

            final ParseObject duelPF = ParseObject.create("Multiplayer");
            duelPF.put("player1", thisUser.convertToDic());
            duelPF.put("player2", playingDuel.player2.convertToDic());
            duelPF.put("player1ID", thisUser.playerID);
            duelPF.put("player2ID", playingDuel.player2.playerID);
            // typeOfDuel is 0 for an opponent in the loaded friend list and 1 otherwise; world
            // duels use 2.
            duelPF.put("typeOfDuel", isFriend(playingDuel.player2.playerID) ? 0 : 1);
            duelPF.put("value", value);
            duelPF.put("status", MultiplayerStatus.MultiplayerStatusOpen.getValue());
            duelPF.put(scoreFieldLabel, score);
            // saveEventually queues the save and the push runs in its callback whether or not the
            // save reported an error.
            duelPF.saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    try {
                        ParseQuery<ParseInstallation> queryPush = ParseInstallation.getQuery();
                        // Targets the installations registered with player2's playerID.
                        queryPush.whereEqualTo("playerID", playingDuel.player2.playerID);

                        ParsePush push = new ParsePush();
                        push.setQuery(queryPush);
                        final JSONObject json = new JSONObject();
                        json.putOpt("alert", App.getMyString(R.string.push_received_challenge, playingDuel.player1.name));
                        json.putOpt("badge", "Increment");
                        push.setData(json);

                        push.sendInBackground();

                    } catch (Exception pe) {
                        pe.printStackTrace();
                    }
                }
            });

            // The sent duel is rebuilt from the local Parse object, and success is reported at
            // once without waiting for the queued save.
            playingDuel = MultiplayerManager.createDuelFromParse(duelPF);
            delegate.duelSentSuccessful(true, MultiplayerSendDuelProtocol.MultiplayerSendErrors.MultiplayerSendErrorNil);


        } else if (typeOfMultyplayer == MultiplayerType.MultiplayerChallenged || typeOfMultyplayer == MultiplayerType.MultiplayerWorldChallenged) {
            {
                // Only friend challenges update the shared Score counters; world challenges record
                // player2's points but leave Score untouched.
                if (typeOfMultyplayer == MultiplayerType.MultiplayerChallenged) {
                    playingDuel.player2.gameScore = _scoreValue;
                    updateScore();
                }
                try {
                    // Adds player2's points per question next to player1's under the player2 key,
                    // then marks the duel completed.
                    playingDuel.values.putOpt(player2Label, SparseIntArrayToJSONObject(_myScore));
                    ParseUser thisUser = playingDuel.player2;
                    thisUser.gameScore = _scoreValue;
                    playingDuel.pfObject.put("value", playingDuel.values);
                    playingDuel.pfObject.put("status", MultiplayerStatus.MultiplayerStatusCompleted.getValue());
                    playingDuel.pfObject.put(player2Label, thisUser.convertToDic());

                    playingDuel.pfObject.saveEventually(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Player1 is notified only when the save succeeded and the duel was a
                            // friend challenge.
                            if (e == null) {
                                if (typeOfMultyplayer == MultiplayerType.MultiplayerChallenged) {
                                    try {
                                        ParseQuery<ParseInstallation> queryPush = ParseInstallation.getQuery();
                                        queryPush.whereEqualTo("playerID", playingDuel.player1.playerID);
                                        ParsePush push = new ParsePush();
                                        push.setQuery(queryPush);

                                        JSONObject jsondic = new JSONObject();
                                        jsondic.putOpt("alert", App.getMyString(R.string.push_challenge_complete, playingDuel.player2.name));
                                        jsondic.putOpt("badge", "Increment");
                                        push.setData(jsondic);
                                        push.sendInBackground();
                                    } catch (Exception pe) {
                                        pe.printStackTrace();
                                    }

                                }

                            }
                        }
                    });
                    // Success is reported before the save finishes; if building the update throws,
                    // the delegate is not called.
                    delegate.duelSentSuccessful(true, MultiplayerSendDuelProtocol.MultiplayerSendErrors.MultiplayerSendErrorNil);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Linear search of the loaded friend list; returns false while friends are not loaded.
     */
    private static boolean isFriend(long playerID) {
        if (_userFriends != null) {
            for (ParseUser f : _userFriends) {
                if (f.playerID == playerID) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prepares a challenge from the current user (player1) to challengedPlayer (player2) and
     * clears the round score; nothing is stored on the server until
     * sendDuelWithCompletionDelegate.
     */
    public static void createDuelWith(ParseUser challengedPlayer) {

        playingDuel = null;
        typeOfMultyplayer = MultiplayerType.MultiplayerChallenger;
        _myScore = new SparseIntArray();
        _scoreValue = 0;
        Bundle bundle = App.DB().getValues(new String[]{"nomeUtilizador", "idUtilizador", "idFacebook"});

        DuelObj duel = new DuelObj();
        duel.player1 = ParseUser.initFromBundle(bundle);
        duel.player2 = challengedPlayer;
        playingDuel = duel;
    }

    /**
     * Accepts a friend challenge by fetching the latest copy of the duel and moving it from open
     * to in progress only if it is still open, so two devices can't both start it.
     */
    public static void acceptChallengeWithCompletionDelegate(DuelObj duel, final MultiplayerAcceptProtocol delegate) {

        typeOfMultyplayer = MultiplayerType.MultiplayerChallenged;
        playingDuel = duel;
        _myScore = new SparseIntArray();
        _scoreValue = 0;

        try {

            // Saves the duel's category as the selected category so the round is played in the
            // challenger's category; a duel without a category throws here and the delegate is not
            // called.
            App.DB().insertValue(duel.values.getString(gameCategory), "CategoriaSelecionada");
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Multiplayer");
            query.getInBackground(duel.objectID, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // A null object means the fetch failed, which is reported as a connection
                    // error.
                    if (object != null) {
                        MultiplayerStatus status = MultiplayerManager.checkStatusFromParse(object);
                        if (status == MultiplayerStatus.MultiplayerStatusOpen) {
                            object.put("status", MultiplayerStatus.MultiplayerStatusInProgress.getValue());
                            object.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    MultiplayerAcceptProtocol.MultiplayerAcceptedErrors error = MultiplayerAcceptProtocol.MultiplayerAcceptedErrors.MultiplayerAcceptedErrorNil;
                                    if (e != null) {
                                        error = MultiplayerAcceptProtocol.MultiplayerAcceptedErrors.MultiplayerAcceptedErrorConnectionError;
                                    }
                                    delegate.duelAcceptedSuccessful(e == null, error);
                                }
                            });


                        } else {
                            // Any status other than open means the duel was already taken.
                            delegate.duelAcceptedSuccessful(false, MultiplayerAcceptProtocol.MultiplayerAcceptedErrors.MultiplayerAcceptedErrorDuelAlreadyStarted);
                        }
                    } else {
                        delegate.duelAcceptedSuccessful(false, MultiplayerAcceptProtocol.MultiplayerAcceptedErrors.MultiplayerAcceptedErrorConnectionError);
                    }


                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a world game into the user's own in-progress duel by copying its player1 and values
     * into a new Multiplayer row with this user as player2.
     */
    public static void acceptWorldChallengeWithCompletionDelegate(DuelObj duel, final MultiplayerAcceptProtocol delegate) {
        playingDuel = null;
        typeOfMultyplayer = MultiplayerType.MultiplayerWorldChallenged;
        _myScore = new SparseIntArray();
        _scoreValue = 0;

        Bundle bundle = App.DB().getValues(new String[]{"nomeUtilizador", "idUtilizador", "idFacebook"});

        ParseUser thisUser = ParseUser.initFromBundle(bundle);
        thisUser.gameScore = 0;


        final ParseObject duelPF = ParseObject.create("Multiplayer");
        duelPF.put(player1Label, duel.player1.convertToDic());
        duelPF.put(player2Label, thisUser.convertToDic());
        // a negative player1 ID marks a world duel
        duelPF.put(player1IDLabel, duel.player1.playerID * -1);
        duelPF.put(player2IDLabel, thisUser.playerID);
        duelPF.put("value", duel.values);
        duelPF.put("status", MultiplayerStatus.MultiplayerStatusInProgress.getValue());
        duelPF.put("typeOfDuel", 2);
        // playingDuel stays null until the save succeeds, so the delegate is told only after the
        // row exists on the server.
        duelPF.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    playingDuel = MultiplayerManager.createDuelFromParse(duelPF);
                    delegate.duelAcceptedSuccessful(true, MultiplayerAcceptProtocol.MultiplayerAcceptedErrors.MultiplayerAcceptedErrorNil);

                } else {
                    delegate.duelAcceptedSuccessful(false, MultiplayerAcceptProtocol.MultiplayerAcceptedErrors.MultiplayerAcceptedErrorConnectionError);
                }
            }
        });

    }

    /**
     * Records one answered question; the same ID given twice keeps the later points in the map but
     * adds both to the total.
     */
    public static void setQuestionWithIDAndScore(int ID, int score) {
        _myScore.put(ID, score);
        _scoreValue += score;
    }


    /**
     * Stores the round's question IDs in order; a list longer than NUMBER_OF_QUESTIONS throws, a
     * shorter one leaves trailing zeros.
     */
    public static void setQuestions(ArrayList<Question> questions) {
        int[] qst = new int[Constants.NUMBER_OF_QUESTIONS];
        int i = 0;
        for (Question q : questions) {
            qst[i] = q.MPID;
            i++;
        }
        _questionsID = qst;
        // The score is reset here, so setQuestions must run before the round's
        // setQuestionWithIDAndScore calls.
        _myScore = new SparseIntArray();
        _scoreValue = 0;

    }


    /**
     * Loads every duel and Score row where the user is player1 or player2 with two parallel
     * queries; each callback fills its own field, and the delegate is called only when both, plus
     * friends if needed, are done.
     */
    public static void getMyDuelListWithDelegate(final MultiplayerObjectDelegate delegate) {
        getDelegate = delegate;
        // Both fields are nulled first so that notifyDelegateIfAllDone can tell which queries are
        // still pending.
        allMyChallenges = null;
        multiplayerAllResults = null;
        Bundle bundle = App.DB().getValues(new String[]{"nomeUtilizador", "idUtilizador", "idFacebook"});
        final ParseUser thisUser = ParseUser.initFromBundle(bundle);


        // Clears cached Parse query results so the lists reflect the server state.
        ParseQuery.clearAllCachedResults();

        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Multiplayer");
        query2.whereEqualTo(player2IDLabel, thisUser.playerID);

        ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Multiplayer");
        query1.whereEqualTo(player1IDLabel, thisUser.playerID);

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(query1);
        queries.add(query2);

        ParseQuery<ParseObject> query = ParseQuery.or(queries);

        // Only the 500 most recently updated duels are read.
        query.orderByDescending("updatedAt");
        query.setLimit(queryLimit);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                {
                    HashMap<MultiplayerReturnType, ArrayList<DuelObj>> dic = new HashMap<>();
                    ArrayList<DuelObj> openCArray = new ArrayList<>();
                    ArrayList<DuelObj> inProgressCArray = new ArrayList<>();
                    ArrayList<DuelObj> doneCArray = new ArrayList<>();

                    if (objects != null) {
                        for (ParseObject obj : objects) {
                            MultiplayerStatus statusMult = MultiplayerManager.checkStatusFromParse(obj);

                            // Open and in-progress duels go to the challenges list when the user
                            // is player2 and to the in-progress list otherwise, so duels the user
                            // sent stay visible until the opponent finishes.
                            if ((statusMult == MultiplayerStatus.MultiplayerStatusOpen) || (statusMult == MultiplayerStatus.MultiplayerStatusInProgress)) {

                                // duels received by this user that are already in progress are not listed
                                if (MultiplayerManager.checkPlayerIdFromParse(obj, 2) == thisUser.playerID) {
                                    if (statusMult != MultiplayerStatus.MultiplayerStatusInProgress) {
                                        openCArray.add(MultiplayerManager.createDuelFromParse(obj));
                                    }
                                } else
                                    inProgressCArray.add(MultiplayerManager.createDuelFromParse(obj));

                            } else if (statusMult == MultiplayerStatus.MultiplayerStatusCompleted) {
                                doneCArray.add(MultiplayerManager.createDuelFromParse(obj));

                            }
                        }
                    }
                    dic.put(MultiplayerReturnType.MultiplayerReturnChallenges, openCArray);
                    dic.put(MultiplayerReturnType.MultiplayerReturnInProgressChallenges, inProgressCArray);
                    dic.put(MultiplayerReturnType.MultiplayerReturnCompleteChallenges, doneCArray);
                    allMyChallenges = dic;
                    notifyDelegateIfAllDone(delegate);

                }
            }

        });


        ParseQuery<ParseObject> query2Score = ParseQuery.getQuery("Score");
        query2Score.whereEqualTo(player2IDLabel, thisUser.playerID);

        ParseQuery<ParseObject> query1Score = ParseQuery.getQuery("Score");
        query1Score.whereEqualTo(player1IDLabel, thisUser.playerID);

        List<ParseQuery<ParseObject>> queriesScore = new ArrayList<ParseQuery<ParseObject>>();
        queriesScore.add(query1Score);
        queriesScore.add(query2Score);

        ParseQuery<ParseObject> queryScore = ParseQuery.or(queriesScore);

        queryScore.orderByDescending("updatedAt");
        queryScore.setLimit(queryLimit);

        queryScore.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                HashMap<String, DuelHistory> dic = new HashMap<String, DuelHistory>();
                if (objects != null) {
                    for (ParseObject obj : objects) {
                        DuelHistory history = new DuelHistory();
                        // Score counters are stored from player1's side; rows where the user is
                        // player2 are swapped so player1 in the history is always the user. For a
                        // row with player1ID 7, player2ID 3, win 2, lose 1 and user 3, the history
                        // gets player1Wins 1, player2Wins 2, keyed by "7".
                        if (obj.getInt(player1IDLabel) == thisUser.playerID) {
                            history.player1ID = obj.getInt(player1IDLabel);
                            history.player2ID = Math.abs(obj.getInt(player2IDLabel));
                            history.player1Wins = obj.getInt(winLabel);
                            history.player2Wins = obj.getInt(loseLabel);
                            // Only rows where the user is player1 keep their Parse object;
                            // getScoreVar uses it to update the row instead of making a new one.
                            history.parseObj = obj;

                        } else {
                            history.player1ID = Math.abs(obj.getInt(player2IDLabel));
                            history.player2ID = Math.abs(obj.getInt(player1IDLabel));
                            history.player1Wins = obj.getInt(loseLabel);
                            history.player2Wins = obj.getInt(winLabel);
                            history.objectID = obj.getObjectId();

                        }

                        history.draws = obj.getInt(drawLabel);
                        history.objectID = obj.getObjectId();

                        // A row without an update date gets the current time.
                        Calendar updatedAt = Calendar.getInstance();
                        if (obj.getUpdatedAt() != null)
                            updatedAt.setTime(obj.getUpdatedAt());
                        history.updatedAt = updatedAt;


                        // Rows for the same opponent are merged: counts are summed and the latest
                        // update date is kept.
                        DuelHistory oldHistory = dic.get("" + history.player2ID);
                        if (oldHistory != null) {
                            oldHistory.player1Wins += history.player1Wins;
                            oldHistory.player2Wins += history.player2Wins;
                            oldHistory.draws += history.draws;
                            if (history.objectID != null)
                                oldHistory.objectID = history.objectID;
                            if (oldHistory.updatedAt == null)
                                oldHistory.updatedAt = Calendar.getInstance();

                            if (oldHistory.updatedAt.before(history.updatedAt))
                                oldHistory.updatedAt = history.updatedAt;

                        } else {
                            dic.put("" + history.player2ID, history);
                        }


                    }
                }
                multiplayerAllResults = dic;
                MultiplayerManager.notifyDelegateIfAllDone(delegate);
            }
        });
    }

    /**
     * Called by both duel list queries and by the friends task; it returns until challenges, score
     * history and, for a Facebook user whose friends are loading, friends are all loaded, so the
     * delegate fires once with everything ready.
     */
    private static void notifyDelegateIfAllDone(MultiplayerObjectDelegate delegate) {
        // The first query callback to arrive returns here; the second one finds both fields set
        // and continues.
        if (allMyChallenges == null)
            return;
        if (multiplayerAllResults == null)
            return;
        if (_userFriends == null) {
            // let's not wait for friends if there are not any friends to get, or once their load has ended
            if (!Utils.isEmptyDB(App.DB().getValue("idFacebook")) && isCurrentlyLoadingFriends)
                return;
        }

        // Builds the current user from the local DB to tell which side of each duel is theirs.
        Bundle bundle = App.DB().getValues(new String[]{"nomeUtilizador", "idUtilizador", "idFacebook"});
        ParseUser thisUser = ParseUser.initFromBundle(bundle);

        ArrayList<DuelObj> allCompleteChallenges = allMyChallenges.get(MultiplayerReturnType.MultiplayerReturnCompleteChallenges);
        DuelHistory history;
        boolean webDuel = false; // a negative player1 ID marks a world duel
        // Every completed duel is moved out of the completed list into its opponent's history, so
        // that list reaches the delegate empty and completed games are read through
        // multiplayerAllResults.
        for (Iterator<DuelObj> dueliterator = allCompleteChallenges.iterator(); dueliterator.hasNext(); ) {


            DuelObj duel = dueliterator.next();

            webDuel = (duel.player1.playerID < 0);

            // IDs are made positive in place so world duels, stored with a negative player1 ID,
            // match normal history keys.
            duel.player1.playerID = Math.abs(duel.player1.playerID);
            duel.player2.playerID = Math.abs(duel.player2.playerID);

            MultiplayerResult result = MultiplayerManager.calculateResultFor(duel);


            // The opponent is the other player, keyed by playerID, or by name when that ID is 0;
            // when the user is player1 with opponent 7 the key is "7".
            Object oponent = (thisUser.playerID == duel.player1.playerID ? duel.player2.playerID != 0 ? duel.player2.playerID : duel.player2.name : duel.player1.playerID != 0 ? duel.player1.playerID : duel.player1.name);
            String oponentStr = "" + oponent;

            history = multiplayerAllResults.get(oponentStr);
            // With no Score history for this opponent, a new entry is built from this duel's
            // result alone.
            if (history == null) {
                history = new DuelHistory();
                history.player1ID = duel.player2.playerID;
                history.player2ID = duel.player1.playerID;
                history.player1Wins += (result == MultiplayerResult.MultiplayerResultIWin ? 1 : 0);
                history.player2Wins += (result == MultiplayerResult.MultiplayerResultILost ? 1 : 0);
                history.draws += (result == MultiplayerResult.MultiplayerResultDraw ? 1 : 0);

                history.games.add(duel);
                dueliterator.remove();
                multiplayerAllResults.put(oponentStr, history);
            } else {

                history.games.add(duel);
                dueliterator.remove();
                // Existing histories already count friend duels through their Score row, so only
                // world duels, which have no Score row, add their result here.
                if (webDuel) {
                    history.player1Wins += (result == MultiplayerResult.MultiplayerResultIWin ? 1 : 0);
                    history.player2Wins += (result == MultiplayerResult.MultiplayerResultILost ? 1 : 0);
                    history.draws += (result == MultiplayerResult.MultiplayerResultDraw ? 1 : 0);
                }
            }
        }

        // Clearing getDelegate afterwards stops the friends task from calling the delegate a
        // second time.
        delegate.receivedDuels(allMyChallenges);
        getDelegate = null;
    }

    /**
     * Picks a random world game in the selected category that another player left, trying random
     * offsets from large to small before a last broad query, and hands the game to the delegate as
     * a duel.
     */
    public static void getRandomWithDelegate(final MultiplayerObjectDelegate delegate) {
        Bundle bundle = App.DB().getValues(new String[]{"nomeUtilizador", "idUtilizador", "idFacebook", "CategoriaSelecionada"});
        final Random random = new Random();
        final ParseUser thisUser = ParseUser.initFromBundle(bundle);
        // The selected category must be a number or parseInt throws before any query starts.
        final int category = Integer.parseInt(bundle.getString("CategoriaSelecionada"));
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("WorldGames");
        query.whereEqualTo(gameCategory, category);
        List<Long> playerIDs = new ArrayList<Long>();
        playerIDs.add((long) 0);
        playerIDs.add(thisUser.playerID);
        // Excludes games with player1ID 0 and the user's own games.
        query.whereNotContainedIn(player1IDLabel, playerIDs);


        final int[] numToSearch = {9501, 1001, 101};
        // Fewest-used games come first and newer ones break ties, so small skips favour rarely
        // played games.
        query.orderByAscending(numberOfUsages);
        query.addDescendingOrder("updatedAt");
        query.setLimit(1);

        // Two draws bias the skip toward small values: if the inner draw gives 40, the bound is 41
        // and the skip is 0 to 40; at most it reaches 9500.
        query.setSkip(random.nextInt(random.nextInt(numToSearch[0]) + 1));
        query.getFirstInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject object, ParseException e) {
                if ((e == null) && (object != null)) {
                    // The usage count is incremented so this game moves behind others in later
                    // picks.
                    object.increment(numberOfUsages);
                    object.saveEventually();
                    delegate.receivedDuels(MultiplayerManager.createDuelFromParse(object));
                } else {

                    // No game at that offset: retry with a bound of up to 1001.
                    query.setSkip(random.nextInt(random.nextInt(numToSearch[1]) + 1));
                    query.getFirstInBackground(new GetCallback<ParseObject>() {

                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if ((e == null) && (object != null)) {
                                object.increment(numberOfUsages);
                                object.saveEventually();
                                delegate.receivedDuels(MultiplayerManager.createDuelFromParse(object));
                            } else {

                                // Third try with a bound of up to 101.
                                query.setSkip(random.nextInt(random.nextInt(numToSearch[2]) + 1));
                                query.getFirstInBackground(new GetCallback<ParseObject>() {

                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        if ((e == null) && (object != null)) {
                                            object.increment(numberOfUsages);
                                            object.saveEventually();
                                            delegate.receivedDuels(MultiplayerManager.createDuelFromParse(object));
                                        } else {

                                            // Final attempt drops the player1ID 0 exclusion and
                                            // uses a flat skip of 0 to 500; if this also finds
                                            // nothing the delegate gets a connection error.
                                            final ParseQuery<ParseObject> queryLast = ParseQuery.getQuery("WorldGames");
                                            queryLast.whereEqualTo(gameCategory, category);
                                            List<Long> playerIDs = new ArrayList<Long>();
                                            playerIDs.add(thisUser.playerID);
                                            queryLast.whereNotContainedIn(player1IDLabel, playerIDs);
                                            queryLast.orderByAscending(numberOfUsages);
                                            queryLast.addDescendingOrder("updatedAt");
                                            queryLast.setLimit(1);
                                            queryLast.setSkip(random.nextInt(501));
                                            queryLast.findInBackground(new FindCallback<ParseObject>() {
                                                @Override
                                                public void done(List<ParseObject> objects, ParseException e) {
                                                    if (e != null)
                                                        e.printStackTrace();

                                                    if ((objects == null) || (objects.size() == 0))
                                                        delegate.duelsNotReceivedDueTo(MultiplayerSendDuelProtocol.MultiplayerSendErrors.MultiplayerSendErrorConnectionError);
                                                    else {
                                                        ParseObject obj = objects.get(0);
                                                        obj.increment(numberOfUsages);
                                                        obj.saveEventually(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                if (e != null)
                                                                    e.printStackTrace();
                                                            }
                                                        });
                                                        delegate.receivedDuels(MultiplayerManager.createDuelFromParse(obj));
                                                    }

                                                }
                                            });

                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

    }

    // private convertion
    private static DuelObj createDuelFromParse(ParseObject obj) {
        // getInt keeps the stored sign, so a world duel's negative player1 ID comes through
        // unchanged.
        ParseUser p1 = ParseUser.initFromDicAndID(obj.getJSONObject(player1Label), obj.getInt(player1IDLabel));
        ParseUser p2 = ParseUser.initFromDicAndID(obj.getJSONObject(player2Label), obj.getInt(player2IDLabel));

        DuelObj duel = new DuelObj();
        duel.player1 = p1;
        duel.player2 = p2;
        duel.objectID = obj.getObjectId();
        duel.values = obj.getJSONObject("value");
        duel.status = obj.getInt("status");
        // Missing server dates, as on an object not yet saved, default to the current time.
        Calendar creationDate = Calendar.getInstance();
        if (obj.getCreatedAt() != null)
            creationDate.setTime(obj.getCreatedAt());

        Calendar updateDate = Calendar.getInstance();
        if (obj.getUpdatedAt() != null)
            updateDate.setTime(obj.getUpdatedAt());

        duel.creationDate = creationDate;
        duel.updatedate = updateDate;
        // The Score pointer is null for duels saved without one, such as world duels.
        duel.score = obj.getParseObject(scoreFieldLabel);
        duel.pfObject = obj;
        return duel;
    }

    private static MultiplayerStatus checkStatusFromParse(ParseObject obj) {
        return MultiplayerStatus.valueOf(obj.getInt("status"));
    }

    /**
     * 2 reads player2ID; any other value reads player1ID.
     */
    private static int checkPlayerIdFromParse(ParseObject obj, int pid) {
        return obj.getInt((pid == 2 ? player2IDLabel : player1IDLabel));
    }

    /**
     * Equal scores are a draw; otherwise the player with the higher score wins and the result is
     * given from the side of privateUserId, which must be numeric. With player1 at 80, player2 at
     * 60 and the user as player2, the result is a loss.
     */
    public static MultiplayerResult calculateResultFor(DuelObj duel) {
        if (duel.player1.gameScore == duel.player2.gameScore)
            return MultiplayerResult.MultiplayerResultDraw;

        int userId = Integer.parseInt(MultiplayerManager.privateUserId);
        if (duel.player1.gameScore > duel.player2.gameScore) {

            if (duel.player1.playerID == userId)
                return MultiplayerResult.MultiplayerResultIWin;
            else
                return MultiplayerResult.MultiplayerResultILost;
        } else if (duel.player2.playerID == userId)
            return MultiplayerResult.MultiplayerResultIWin;
        else
            return MultiplayerResult.MultiplayerResultILost;
    }


    /**
     * Adds the finished duel to the Score counters, which are stored from player1's side; it runs
     * when the user is player2, so a user loss adds to "win" and a user win adds to "lose".
     */
    private static ParseObject updateScore() {
        ParseObject score = playingDuel.score;
        MultiplayerResult result = MultiplayerManager.calculateResultFor(playingDuel);
        if (score != null) {
            switch (result) {
                case MultiplayerResultDraw:
                    score.increment(drawLabel);
                    break;
                case MultiplayerResultILost:
                    score.increment(winLabel);
                    break;
                case MultiplayerResultIWin:
                    score.increment(loseLabel);
                    break;
            }
        } else {
            // With no Score pointer on the duel, a Score object from getScoreVar gets its counter
            // set to 1 instead of incremented.
            score = getScoreVar();
            switch (result) {
                case MultiplayerResultDraw:
                    score.put(drawLabel, 1);
                    break;
                case MultiplayerResultILost:
                    score.put(winLabel, 1);
                    break;
                case MultiplayerResultIWin:
                    score.put(loseLabel, 1);
                    break;
            }
        }
        return score;
    }

    /**
     * Returns a pointer to the existing Score row for this pair, found through
     * multiplayerAllResults, or a new row with zeroed counters and the player IDs of playingDuel.
     */
    private static ParseObject getScoreVar() {
        DuelHistory history = checkIfScoreExists();
        ParseObject score = history == null ? null : history.parseObj;
        if (score != null) {
            // A data-less object with the same ID is used, so the duel refers to the row without
            // sending the fetched fields back.
            score = ParseObject.createWithoutData("Score", score.getObjectId());
        } else {
            score = ParseObject.create("Score");
            score.put(player1IDLabel, playingDuel.player1.playerID);
            score.put(player2IDLabel, playingDuel.player2.playerID);
            score.put(winLabel, 0);
            score.put(loseLabel, 0);
            score.put(drawLabel, 0);
            // A history that had no Score object gets the new one, so a later call in this session
            // reuses it instead of creating another row.
            if (history != null) {
                history.parseObj = score;
                int myID = Integer.parseInt(MultiplayerManager.privateUserId);
                multiplayerAllResults.put((myID == playingDuel.player1.playerID ? playingDuel.player2.playerID : playingDuel.player1.playerID) + "", history);
            }
        }
        return score;
    }

    /**
     * Finds the history for the other player of playingDuel; needs multiplayerAllResults loaded
     * and a numeric privateUserId.
     */
    private static DuelHistory checkIfScoreExists() {

        int myID = Integer.parseInt(MultiplayerManager.privateUserId);
        DuelHistory oldHistory = multiplayerAllResults.get((myID == playingDuel.player1.playerID ? playingDuel.player2.playerID : playingDuel.player1.playerID) + "");
        if (oldHistory == null)
            return null;

        return oldHistory;
    }

    public static final String userPrefsLastResultSync = "ThisUserVerifyUnFinished";

    /**
     * At most once per day of the month, marks every duel the user accepted as player2 but left in
     * progress as completed and credits player1 with a win on its Score row.
     */
    public static void closeAllMyOpenGames() {
        int dayOfLastResultSync = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt(userPrefsLastResultSync, 0);
        int dayToDo = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        if (dayOfLastResultSync != dayToDo) {
            // The day is stored before the query runs, so a failed query is not retried until the
            // day value changes.
            PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putInt(userPrefsLastResultSync, dayToDo).commit();

            String userID = App.DB().getValue("idUtilizador");
            if (!Utils.isEmptyDB(userID)) {

                int playerID = Integer.parseInt(userID);
                ParseQuery<ParseObject> query2Remove = ParseQuery.getQuery("Multiplayer");
                query2Remove.whereEqualTo(player2IDLabel, playerID);
                query2Remove.whereEqualTo("status", MultiplayerManager.MultiplayerStatus.MultiplayerStatusInProgress.getValue());
                query2Remove.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (objects != null) {
                            for (ParseObject object : objects) {
                                object.put("status", MultiplayerManager.MultiplayerStatus.MultiplayerStatusCompleted.getValue());
                                if (object.getParseObject(scoreFieldLabel) != null)
                                    object.getParseObject(scoreFieldLabel).increment(winLabel);

                            }
                            // Saving the duels also sends their incremented Score pointers, as
                            // Parse saves changed nested objects with their parent.
                            ParseObject.saveAllInBackground(objects);

                        }
                    }
                });
            }
        }
    }


    /**
     * Writes each key and value as a JSON field with the key as a string: keys 12 and 40 with
     * values 5 and 0 give {"12":5,"40":0}; null gives an empty object.
     */
    private static JSONObject SparseIntArrayToJSONObject(SparseIntArray array) {
        JSONObject obj = new JSONObject();
        if (array == null)
            return obj;
        try {
            for (int i = 0; i < array.size(); i++) {
                int key = array.keyAt(i);
                int value = array.get(key);
                obj.put(key + "", value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Copies the values in order into a JSON array; null gives an empty array.
     */
    private static JSONArray IntArrayToJSONArray(int[] array) {
        JSONArray obj = new JSONArray();
        if (array == null)
            return obj;
        try {
            for (int i = 0; i < array.length; i++) {

                int value = array[i];
                obj.put(value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns the cached friend list, which may be null, and starts a background load if none is
     * running, a list is missing and the user has a Facebook ID; the result of that load is not
     * returned to this call.
     */
    public static ArrayList<ParseUser> getUserFriends() {
        if (!isCurrentlyLoadingFriends)
            if ((_userFriends == null) || (_userInvitableFriends == null)) {
                if (!Utils.isEmptyDB(App.DB().getValue("idFacebook"))) {
                    isCurrentlyLoadingFriends = true;
                    new LoadUserFriendsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        return _userFriends;
    }


    /**
     * Same check and load as getUserFriends, returning the cached invitable list instead.
     */
    public static ArrayList<ParseUser> getUserInvitableFriends() {
        if (!isCurrentlyLoadingFriends)
            if ((_userFriends == null) || (_userInvitableFriends == null)) {
                if (!Utils.isEmptyDB(App.DB().getValue("idFacebook"))) {
                    isCurrentlyLoadingFriends = true;
                    new LoadUserFriendsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        return _userInvitableFriends;
    }

}
