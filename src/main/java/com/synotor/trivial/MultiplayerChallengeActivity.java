/*
 * Shows the player's multiplayer duels in three grids and starts new challenges against a Facebook
 * friend or a random player. The grids hold duels where it is the player's turn, duels waiting on
 * the opponent, and finished duel histories. onResume calls updateData, which checks the
 * connection and asks MultiplayerManager for the duel list with this activity as delegate;
 * receivedDuels then replaces the three lists and rebuilds the adapters. Challenge steps run
 * through popups whose choices come back to onOptionChoosen, with the challenge type kept in the
 * app database between steps. Tapping a duel either accepts it and starts the game, or opens
 * FinalScreenMultiplayerActivity through its static fields.
 */
package com.synotor.trivial;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.facebook.Profile;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.interfaces.IFacebookLoginDelegate;
import com.synotor.trivial.interfaces.IPopUpDelegate;
import com.synotor.trivial.interfaces.ISyncTaskDelegate;
import com.synotor.trivial.interfaces.MultiplayerAcceptProtocol;
import com.synotor.trivial.interfaces.MultiplayerObjectDelegate;
import com.synotor.trivial.interfaces.MultiplayerSendDuelProtocol;
import com.synotor.trivial.listas.MultiplayerGridAdapter;
import com.synotor.trivial.objetos.DuelHistory;
import com.synotor.trivial.objetos.DuelObj;
import com.synotor.trivial.objetos.ParseUser;
import com.synotor.trivial.task.LoginTask;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.FabricsEventManager;
import com.synotor.trivial.utils.FacebookManager;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.TestConnection;
import com.synotor.trivial.utils.Utils;
import com.synotor.trivial.views.extended.WMGrowGridView;
import com.synotor.trivial.views.popup.PopUpCategoryView;
import com.synotor.trivial.views.popup.PopUpRandomView;
import com.synotor.trivial.views.popup.PopUpSelectFriendView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiplayerChallengeActivity extends SuperActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, MultiplayerObjectDelegate, MultiplayerAcceptProtocol, IFacebookLoginDelegate, ISyncTaskDelegate {


    /**
     * Duels where it is the player's turn. receivedDuels replaces the list object rather than
     * filling it, and reloadData builds new adapters from the current lists, so a new list only
     * shows after reloadData.
     */
    List<DuelObj> _myDuels;
    /**
     * Read by grid position in onItemClick, so it must keep the order the adapter was built with.
     */
    List<DuelObj> _inProgressDuels;
    /**
     * Only histories with at least one win or draw, sorted newest first by receivedDuels.
     */
    List<DuelHistory> _completedDuels;
    SwipyRefreshLayout _refreshLayout;
    /**
     * Question ids of the duel being accepted. onItemClick fills this before the accept request
     * and duelAcceptedSuccessful reads it, so a second tap before the callback overwrites it.
     */
    int[] _IDS;
    ProgressDialog _progressDialog;
    WMGrowGridView grid_myDuels, grid_inProgressDuels, grid_completedDuels;
    ParseUser _mySelf;
    /**
     * Time of the previous visit, read from "lastOpenedDate" before that key is overwritten with
     * the current time. With no stored value it becomes epoch 0. Every adapter receives it.
     */
    Calendar _lastOpened;

    /**
     * Lets receivedDuels drop results that arrive while the activity is paused. It is set before
     * updateData so the fetch started in onResume is accepted.
     */
    boolean _isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplayer);
        setListeners();
        doInitialSetup();
    }

    public void onResume() {
        super.onResume();
        _isResumed = true;
        // Fetches on every resume unless MultiplayerManager.shouldNotReload was set before leaving
        // the screen.
        updateData();
    }

    @Override
    public void onPause() {
        super.onPause();
        _isResumed = false;
    }

    // Set Listeners For All Interactive UI Elements
    private void setListeners() {
        findViewById(R.id.btn_challenge_a_friend).setOnClickListener(this);
        findViewById(R.id.btn_random_player).setOnClickListener(this);
        _refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        _refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // The old timestamp must be read before the write below; in the other order
                // _lastOpened would always equal now.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
                long lastDate = prefs.getLong("lastOpenedDate", 0);
                _lastOpened = Calendar.getInstance();
                _lastOpened.setTimeInMillis(lastDate);
                PreferenceManager.getDefaultSharedPreferences(MultiplayerChallengeActivity.this).edit().putLong("lastOpenedDate", System.currentTimeMillis()).commit();
                // Cleared so the updateData call below always fetches.
                MultiplayerManager.shouldNotReload = false;
                // The swipe spinner stops at once; the progress dialog covers the load instead.
                _refreshLayout.setRefreshing(false);
                updateData();
            }
        });
    }

    // Do Initial Load of Data
    private void doInitialSetup() {
        String[] fields = {"nomeUtilizador", "idUtilizador", "idFacebook"};
        Bundle bundle = App.DB().getValues(fields);
        _mySelf = ParseUser.initFromBundle(bundle);

        // Same read-then-overwrite of "lastOpenedDate" as in the swipe refresh: the previous value
        // goes to _lastOpened and the current time is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        long lastDate = prefs.getLong("lastOpenedDate", 0);
        _lastOpened = Calendar.getInstance();
        _lastOpened.setTimeInMillis(lastDate);

        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("lastOpenedDate", System.currentTimeMillis()).commit();

        _myDuels = new ArrayList<>();
        _inProgressDuels = new ArrayList<>();
        _completedDuels = new ArrayList<>();

        grid_myDuels = (WMGrowGridView) findViewById(R.id.grid_your_turn);
        grid_inProgressDuels = (WMGrowGridView) findViewById(R.id.grid_their_turn);
        grid_completedDuels = (WMGrowGridView) findViewById(R.id.grid_challenges_finished);

        // One item view is inflated without being attached, only to measure it. All three grids
        // use its size as row height and column width.
        View v = getLayoutInflater().inflate(R.layout.item_multiplayer, grid_myDuels, false);
        Utils.measureView(this, v);
        int columnWidth = v.getMeasuredWidth();
        int columnHeight = v.getMeasuredHeight();

        grid_myDuels.rowHeight = columnHeight;
        grid_myDuels.setColumnWidth(columnWidth);
        // With AUTO_FIT the column count follows the grid width and the measured item width.
        grid_myDuels.setNumColumns(GridView.AUTO_FIT);
        grid_myDuels.setOnItemClickListener(this);
        grid_inProgressDuels.rowHeight = columnHeight;
        grid_inProgressDuels.setColumnWidth(columnWidth);
        grid_inProgressDuels.setNumColumns(GridView.AUTO_FIT);
        grid_inProgressDuels.setOnItemClickListener(this);
        grid_completedDuels.rowHeight = columnHeight;
        grid_completedDuels.setColumnWidth(columnWidth);
        grid_completedDuels.setNumColumns(GridView.AUTO_FIT);
        grid_completedDuels.setOnItemClickListener(this);
        // Binds the still-empty lists so every grid has an adapter before the first fetch returns.
        reloadData();
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setIndeterminate(false);
        _progressDialog.setCancelable(true);
        _progressDialog.setMessage(getString(R.string.a_carregar));
        // Cancelling the loading dialog also closes the screen, so the user cannot stay on it with
        // a load still pending.
        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                try {
                    dialog.dismiss();
                    MultiplayerChallengeActivity.this.finish();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Reload All Data In Grids
    private void reloadData() {
        // The completed grid gets false for the second argument, while the other two grids get
        // true.
        grid_myDuels.setAdapter(new MultiplayerGridAdapter(_myDuels, true, _lastOpened));
        grid_inProgressDuels.setAdapter(new MultiplayerGridAdapter(_inProgressDuels, true, _lastOpened));
        grid_completedDuels.setAdapter(new MultiplayerGridAdapter(_completedDuels, false, _lastOpened));
    }

    // Update Data In Grids From Server
    private void updateData() {
        // shouldNotReload is set on grid taps and when a friend challenge starts, so the next
        // onResume skips one fetch after returning from a game or result screen. It is reset below
        // whether or not this call fetched, so a later call fetches again.
        if (!MultiplayerManager.shouldNotReload) {
            // Offline: the popup is posted 500 ms later instead of being shown at once. Retry
            // calls updateData again and Back finishes the activity.
            if (!TestConnection.test()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        PopUp.show(MultiplayerChallengeActivity.this, PopUp.POPUP_TWO_BUTTONS);
                        PopUp.setMessage(getString(R.string.erro_necessario_conexao));
                        PopUp.setButtonTextAndListener(getString(R.string.error_tente_outra_vez), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopUp.hide();
                                updateData();
                            }
                        }, PopUp.BUTTON_ONE);
                        PopUp.setButtonTextAndListener(getString(R.string.voltar), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopUp.hide();
                                MultiplayerChallengeActivity.this.finish();
                            }
                        }, PopUp.BUTTON_TWO);
                    }
                }, 500);
            }
            else {
                // The notification count is cleared and the manager re-initialised before the
                // request. The result arrives in receivedDuels, which hides the dialog shown here.
                MultiplayerManager.clearNumberOfNotifications();
                MultiplayerManager.init();
                MultiplayerManager.getMyDuelListWithDelegate(this);
                showProgressDialog();
            }
        }
        MultiplayerManager.shouldNotReload = false;
    }

    // Show Progress Dialog
    private void showProgressDialog() {
        // Exceptions from show are caught and logged so a failed show does not crash the screen.
        try {
            _progressDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Hide Progress Dialog
    private void hideProgressDialog() {
        try {
            if (_progressDialog != null) {
                _progressDialog.dismiss();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Open Category Selection Dialog
    private void openCategoryPopUp() {
        // The category choice comes back through onOptionChoosen with field "popup_category".
        _popup = new PopUpCategoryView(this, false);
        _popup.setDelegate(this);
        _popup.show();
    }

    // Open Random Duel Player Dialog
    private void openRandomPlayerPopUp() {
        _popup = new PopUpRandomView((IPopUpDelegate) this);
        _popup.setDelegate(this);
        _popup.show();
    }

    // Action Performed On "Challenge Friend" Button Tap
    private void doButtonChallengeFriend() {
        // With no stored Facebook id, the player is offered a Facebook login instead of the friend
        // picker.
        if (Utils.isEmptyDB(App.DB().getValue("idFacebook"))) {
            PopUp.show(this, PopUp.POPUP_TWO_BUTTONS);
            PopUp.setMessage(getString(R.string.precisa_login_amigos_fb));
            PopUp.setButtonTextAndListener(getString(R.string.login_facebook), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                    doButtonLoginFacebook();
                }
            }, PopUp.BUTTON_ONE);

            PopUp.setButtonTextAndListener(getString(R.string.close_message), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                }
            }, PopUp.BUTTON_TWO);
        }
        else {
            // The value comes first and the key second: the key
            // "db_field_multiplayer_challenge_type" is set to "multiplayer_challenge_friend".
            // onOptionChoosen reads it after the category is picked to decide which flow
            // continues.
            App.DB().insertValue("multiplayer_challenge_friend", "db_field_multiplayer_challenge_type");
            _popup = new PopUpSelectFriendView((IPopUpDelegate) this);
            _popup.setDelegate(this);
            _popup.show();
        }
    }

    // Action Performed On "Challenge Random Duel Player" Button Tap
    private void doButtonChallengeRandom() {
        // Marks the random flow so the category choice leads to the random player popup.
        App.DB().insertValue("multiplayer_challenge_random", "db_field_multiplayer_challenge_type");
        openCategoryPopUp();
    }

    // Action Performed On "Login Facebook" Button (Option) Tap
    private void doButtonLoginFacebook() {
        // Login is only attempted with a connection; the result returns through
        // onFacebookLoginResult.
        if (!TestConnection.test()) {
            PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
            PopUp.setMessage(getString(R.string.erro_necessario_conexao));
            PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                }
            }, PopUp.BUTTON_ONE);
        }
        else {
            FacebookManager.login(this, this);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two challenge buttons are handled; clicks from other views are ignored.
        if (v != null) {
            final int ID = v.getId();

            switch (ID) {

                case R.id.btn_challenge_a_friend:
                    doButtonChallengeFriend();
                    break;

                case R.id.btn_random_player:
                    doButtonChallengeRandom();
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Set before any branch so that coming back from the game or the result screen skips one
        // reload.
        MultiplayerManager.shouldNotReload = true;
        final MultiplayerGridAdapter gridAdapter = (MultiplayerGridAdapter) parent.getAdapter();
        final int gridID = parent.getId();
        switch (gridID) {

            case R.id.grid_your_turn:
                // The duel's "questions" JSON array becomes int ids; a parse error is logged and
                // nothing else happens.
                final DuelObj duel = (DuelObj) gridAdapter.getItem(position);
                try {
                    JSONArray jsonArray = duel.values.getJSONArray("questions");
                    _IDS = new int[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        _IDS[i] = jsonArray.getInt(i);
                    }
                    if (TestConnection.test()) {
                        MultiplayerManager.acceptChallengeWithCompletionDelegate(duel, this);
                        showProgressDialog();
                    }
                    else {
                        // Offline, the accept callback is called directly with the connection
                        // error, so the same popup appears as for a failed request.
                        duelAcceptedSuccessful(false, MultiplayerAcceptedErrors.MultiplayerAcceptedErrorConnectionError);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.grid_their_turn:
                // Only one of duelObj and duelHistory is set and the other is nulled, so
                // FinalScreenMultiplayerActivity never sees a value left from an earlier tap.
                FinalScreenMultiplayerActivity.duelObj = _inProgressDuels.get(position);
                FinalScreenMultiplayerActivity.duelHistory = null;
                FinalScreenMultiplayerActivity.viewType = FinalScreenMultiplayerActivity.FinalScreenType.FinalScreenAwaitingResponse;
                startActivity(new Intent(this, FinalScreenMultiplayerActivity.class));
                break;

            case R.id.grid_challenges_finished:
                FinalScreenMultiplayerActivity.duelObj = null;
                FinalScreenMultiplayerActivity.duelHistory = _completedDuels.get(position);
                FinalScreenMultiplayerActivity.viewType = FinalScreenMultiplayerActivity.FinalScreenType.FinalScreenShowAllGames;
                startActivity(new Intent(this, FinalScreenMultiplayerActivity.class));
                break;
        }
    }

    @Override
    public void receivedDuels(final DuelObj duel) {
        // Not Used
    }

    @Override
    public void duelsNotReceivedDueTo(final MultiplayerSendDuelProtocol.MultiplayerSendErrors error) {
        // Not Used
    }

    @Override
    public void duelAcceptedSuccessful(final boolean success, final MultiplayerAcceptedErrors error) {
        // The dialog is hidden on every outcome. The branch is picked by error alone:
        // MultiplayerAcceptedErrorNil starts the game with _IDS, and other values not listed only
        // hide the dialog.
        hideProgressDialog();
        switch (error) {

            case MultiplayerAcceptedErrorNil:
                startGame(_IDS);
                break;

            case MultiplayerAcceptedErrorDuelAlreadyStarted:
                PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
                PopUp.setMessage(getString(R.string.error_game_already_started));
                PopUp.setButtonTextAndListener(getString(R.string.close_message), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopUp.hide();
                    }
                }, PopUp.BUTTON_ONE);
                break;

            case MultiplayerAcceptedErrorConnectionError:
                PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
                PopUp.setMessage(getString(R.string.erro_necessario_conexao));
                PopUp.setButtonTextAndListener(getString(R.string.close_message), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopUp.hide();
                    }
                }, PopUp.BUTTON_ONE);
                break;
        }
    }

    @Override
    public void receivedDuels(final HashMap<MultiplayerManager.MultiplayerReturnType, ArrayList<DuelObj>> duels) {
        // Results that arrive while paused are dropped, and the lists and grids keep their old
        // data.
        if (_isResumed) {
            _myDuels = duels.get(MultiplayerManager.MultiplayerReturnType.MultiplayerReturnChallenges);
            _inProgressDuels = duels.get(MultiplayerManager.MultiplayerReturnType.MultiplayerReturnInProgressChallenges);
            // Keeps only histories with at least one finished game. For example, 0 wins, 0 wins
            // and 1 draw sums to 1 and is kept, while 0+0+0 is dropped.
            List<DuelHistory> tempCompleted = new ArrayList<>();
            for (DuelHistory duelHistory : MultiplayerManager.multiplayerAllResults.values()) {
                if ((duelHistory.player1Wins + duelHistory.player2Wins + duelHistory.draws) > 0) {
                    tempCompleted.add(duelHistory);
                }
            }
            // Each history is dated by the updatedate of its first game, or by its own updatedAt
            // when it has no games. Comparing B to A sorts in descending order, so a 11:00 history
            // comes before a 10:00 one.
            Collections.sort(tempCompleted, new Comparator<DuelHistory>() {
                @Override
                public int compare(DuelHistory lhs, DuelHistory rhs) {
                    Calendar calA;
                    if (lhs.games.size() > 0) {
                        calA = lhs.games.get(0).updatedate;
                    }
                    else {
                        calA = lhs.updatedAt;
                    }
                    Calendar calB;
                    if (rhs.games.size() > 0) {
                        calB = rhs.games.get(0).updatedate;
                    }
                    else {
                        calB = rhs.updatedAt;
                    }
                    return calB.compareTo(calA);
                }
            });
            _completedDuels = tempCompleted;
            // The dialog is hidden before the adapters are rebuilt from the new lists.
            hideProgressDialog();
            reloadData();
        }
    }

    @Override
    public void onFacebookFriendsResult(JSONArray users) {
        // Not Used
    }

    @Override
    public void onFacebookLoginResult(boolean success) {
        if (success) {
            Profile user = Profile.getCurrentProfile();
            // When no current profile is returned, -100000 goes in the id position and the profile
            // argument is null. The task reports back through onTaskFinished.
            new LoginTask(this).execute("", "", user == null ? -100000 : user.getId(), user, App.DB().getValue("idUtilizador"));
        }
        else {
            PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
            PopUp.setMessage(getString(R.string.erro_geral));
            PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                }
            }, PopUp.BUTTON_ONE);
        }
    }

    @Override
    public void onTaskFinished(boolean success, JSONObject jObject) {
        // Runs whatever the login outcome: the manager's user id is reset to
        // Constants.DEFAULT_USER_ID and the manager re-initialised before the duel list is fetched
        // again.
        MultiplayerManager.privateUserId = Constants.DEFAULT_USER_ID;
        MultiplayerManager.init();
        updateData();
    }

    /**
     * Any open popup is dismissed and cleared first, then field selects the next step. In the
     * friend flow the friend pick opens the category popup, and the category starts the game. In
     * the random flow the category opens the random popup, and its result starts the game with
     * MultiplayerManager.playingDuel's questions.
     */
    @Override
    public void onOptionChoosen(final String option, final String field) {
        try {
            if (_popup != null) {
                _popup.dismiss();
                _popup = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        switch(field) {
            case "popup_category":
                App.DB().insertValue(option, "CategoriaSelecionada");
                String multiplayerChallengeType = App.DB().getValue("db_field_multiplayer_challenge_type");
                if (multiplayerChallengeType.equals("multiplayer_challenge_friend")) {
                    hideProgressDialog();
                    // Set so that returning from this new game does not trigger a reload.
                    MultiplayerManager.shouldNotReload = true;
                    FabricsEventManager.eventGameStart("Multiplayer");
                    startGame();
                }
                else if (multiplayerChallengeType.equals("multiplayer_challenge_random")) {
                    openRandomPlayerPopUp();
                }
                break;

            case "popup_friend_select":
                openCategoryPopUp();
                break;

            case "popup_random_select":
                JSONArray jArray;
                int[] ids;
                // Reads the duel that the random player popup left in
                // MultiplayerManager.playingDuel; a parse error is logged and no game starts.
                DuelObj duelObj = MultiplayerManager.playingDuel;
                try {
                    jArray = duelObj.values.getJSONArray("questions");
                    ids = new int[jArray.length()];
                    for (int i = 0; i < jArray.length(); ++i) {
                        ids[i] = jArray.getInt(i);
                    }
                    hideProgressDialog();
                    FabricsEventManager.eventGameStart("Multiplayer");
                    startGame(ids);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCloseButton() {
        try {
            if (_popup != null) {
                _popup.dismiss();
                _popup = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Activity results go to the base class first and then to FacebookManager; an
            // exception from FacebookManager is only logged.
            FacebookManager.onStaticActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
