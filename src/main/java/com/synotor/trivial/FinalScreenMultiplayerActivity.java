/*
 * Shows duel results from three static fields that the caller sets before starting it: one duel
 * awaiting the opponent or just finished, or every game against one opponent. onCreate loads the
 * current user from the local database, picks the duel, resolves the opponent the way the duel
 * grids do and fills names and photos. showDuel then writes both scores, the outcome or a
 * countdown, and decides whether the rechallenge button shows. Each game becomes an expandable row
 * with this activity as its group listener. Rechallenge sets up a duel through MultiplayerManager
 * and opens the new-game flow; the category picked in its pop-up comes back through
 * onOptionChoosen and starts the game.
 */
package com.synotor.trivial;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.interfaces.IGroupClickListener;
import com.synotor.trivial.listas.MultiplayerGridAdapter;
import com.synotor.trivial.objetos.DuelHistory;
import com.synotor.trivial.objetos.DuelObj;
import com.synotor.trivial.objetos.ParseUser;
import com.synotor.trivial.utils.FabricsEventManager;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.Utils;
import com.synotor.trivial.views.ExpandableView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Result screen of the duels: one duel (awaiting the opponent, or just finished) or every game
 * against one opponent, with a rechallenge button.
 */
public class FinalScreenMultiplayerActivity extends SuperActivity implements View.OnClickListener, IGroupClickListener {

    /**
     * Picks between the two layouts of this screen.
     */
    public enum FinalScreenType {
        FinalScreenAwaitingResponse, // one duel: duelObj
        FinalScreenShowAllGames // every game against one opponent: duelHistory
    }

    // Handed over by the caller before the screen starts
    public static DuelObj duelObj;
    /**
     * Static, so the values stay until the next caller overwrites them; QuestionActivity sets all
     * three after a duel is sent.
     */
    public static DuelHistory duelHistory;
    public static FinalScreenType viewType;

    /**
     * The current user as stored locally; its playerID decides which side of a duel is this user.
     */
    ParseUser _mySelf;
    ParseUser _opponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiplayer_final);
        findViewById(R.id.btn_challenge_status).setOnClickListener(this);

        // Name, id and photo id are read from the local database as one bundle.
        _mySelf = ParseUser.initFromBundle(App.DB().getValues(new String[]{"nomeUtilizador", "idUtilizador", "idFacebook"}));
        // History mode needs both the type and a history; a null history falls back to the
        // one-duel layout.
        boolean allGames = viewType == FinalScreenType.FinalScreenShowAllGames && duelHistory != null;
        // The duel shown at the top: the history's first game, or null for an empty history; in
        // one-duel mode duelObj, or MultiplayerManager.playingDuel when duelObj is null.
        DuelObj duel = allGames ? (duelHistory.games.isEmpty() ? null : duelHistory.games.get(0)) : (duelObj != null ? duelObj : MultiplayerManager.playingDuel);
        // The opponent is resolved as the duel grids do (a matching friend first)
        _opponent = new MultiplayerGridAdapter(new ArrayList<Object>(), false, Calendar.getInstance()).getUser(allGames ? duelHistory : duel);
        // A blank ParseUser stands in so that the name, photo and rechallenge code below have an
        // object to read.
        if (_opponent == null)
            _opponent = new ParseUser();

        ((TextView) findViewById(R.id.txt_player1_name)).setText(_mySelf.name);
        ((TextView) findViewById(R.id.txt_player2_name)).setText(_opponent.name);
        showPhoto((ImageView) findViewById(R.id.img_player1), _mySelf);
        showPhoto((ImageView) findViewById(R.id.img_player2), _opponent);

        // Computed before the history totals because it decides the button's visibility below.
        boolean done = showDuel(duel);

        // The totals row shows only in history mode.
        findViewById(R.id.ll_total_duels).setVisibility(allGames ? View.VISIBLE : View.GONE);
        if (allGames) {
            // player1 of a history is always this user
            ((TextView) findViewById(R.id.txt_wins_value)).setText("" + duelHistory.player1Wins);
            ((TextView) findViewById(R.id.txt_draws_value)).setText("" + duelHistory.draws);
            ((TextView) findViewById(R.id.txt_defeats_label)).setText("" + duelHistory.player2Wins);
        }

        // INVISIBLE keeps the button's space in the layout; in history mode it shows even when the
        // top duel is still open.
        findViewById(R.id.btn_challenge_status).setVisibility(allGames || done ? View.VISIBLE : View.INVISIBLE);

        // History mode lists the history's own games; otherwise a new list holds the one duel, or
        // nothing when there is none.
        List<DuelObj> games = allGames ? duelHistory.games : new ArrayList<DuelObj>();
        if (!allGames && duel != null)
            games.add(duel);
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_game_summary);
        for (int i = 0; i < games.size(); i++) {
            ExpandableView row = (ExpandableView) getLayoutInflater().inflate(R.layout.item_game_summary, ll, false);
            // Each row gets its game, this user's id as an int, this activity as listener, its
            // index and whether the game's deadline has passed.
            row.initView(games.get(i), (int) _mySelf.playerID, this, i, timeEnded(games.get(i)));
            ll.addView(row);
        }
    }

    /**
     * Shows both scores, the result and the time left of one duel; true when both have played or
     * the duel is closed.
     */
    private boolean showDuel(DuelObj duel) {
        TextView txt_p1 = (TextView) findViewById(R.id.txt_result_value_p1);
        TextView txt_p2 = (TextView) findViewById(R.id.txt_result_value_p2);
        TextView txt_summary = (TextView) findViewById(R.id.txt_summary);
        TextView txt_countdown = (TextView) findViewById(R.id.txt_challenge_countdown);
        // Hidden by default; only an open duel still within its deadline shows it.
        txt_countdown.setVisibility(View.GONE);
        // No duel, or one without stored values, shows dashes and keeps the button hidden.
        if (duel == null || duel.values == null) {
            txt_p1.setText("-");
            txt_p2.setText("-");
            txt_summary.setText("");
            return false;
        }

        // The sides are chosen by id; when neither id matches, this user is taken as player 2.
        boolean iAmPlayer1 = duel.player1.playerID == _mySelf.playerID;
        ParseUser me = iAmPlayer1 ? duel.player1 : duel.player2;
        ParseUser other = iAmPlayer1 ? duel.player2 : duel.player1;
        String otherLabel = iAmPlayer1 ? MultiplayerManager.player2Label : MultiplayerManager.player1Label;
        String myLabel = iAmPlayer1 ? MultiplayerManager.player1Label : MultiplayerManager.player2Label;
        boolean ended = timeEnded(duel);
        // A score shows only when the duel's values hold that player's label; an opponent still
        // missing after the deadline shows as forfeit.
        txt_p1.setText(duel.values.has(myLabel) ? "" + me.gameScore : "-");
        txt_p2.setText(duel.values.has(otherLabel) ? "" + other.gameScore : ended ? getString(R.string.game_forfeit) : "-");

        // A duel counts as done when its status is completed or when both players' labels are
        // present.
        boolean done = duel.status == MultiplayerManager.MultiplayerStatus.MultiplayerStatusCompleted.getValue()
                || (duel.values.has(MultiplayerManager.player1Label) && duel.values.has(MultiplayerManager.player2Label));
        if (!done) {
            txt_summary.setText(R.string.waiting);
            if (duel.creationDate != null && !ended) {
                long left = timeLimit(duel) - System.currentTimeMillis();
                // Hours and minutes left: 9,000,000 ms gives 9,000,000 / 3,600,000 = 2 h and
                // 9,000,000 / 60,000 = 150, 150 % 60 = 30 m.
                txt_countdown.setText(getString(R.string.aviso_duelo, (left / 3600000) + "h " + (left / 60000 % 60) + "m"));
                txt_countdown.setVisibility(View.VISIBLE);
            }
            return false;
        }
        // Any result other than a win or a loss shows as a draw.
        switch (MultiplayerManager.calculateResultFor(duel)) {
            case MultiplayerResultIWin:
                txt_summary.setText(R.string.win);
                break;
            case MultiplayerResultILost:
                txt_summary.setText(R.string.defeat);
                break;
            default:
                txt_summary.setText(R.string.draw);
                break;
        }
        return true;
    }

    private static long timeLimit(DuelObj duel) {
        // The date is cloned so that add does not move the duel's own creation date; the deadline
        // is that date plus DayToCompleteDuel days.
        Calendar limit = (Calendar) duel.creationDate.clone();
        limit.add(Calendar.DAY_OF_MONTH, MultiplayerManager.DayToCompleteDuel);
        return limit.getTimeInMillis();
    }

    private static boolean timeEnded(DuelObj duel) {
        // A duel without a creation date never counts as expired.
        return duel.creationDate != null && timeLimit(duel) < System.currentTimeMillis();
    }

    /**
     * Same rules as the duel grids: a web photo, an avatar drawable name or the default image.
     */
    private void showPhoto(ImageView img, ParseUser user) {
        // The default image also shows while loading, on failure and for an empty address.
        int defaultImg = App.getMyDrawable("img_default_user");
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(defaultImg).showImageOnFail(defaultImg)
                .showImageOnLoading(defaultImg).cacheInMemory(true).cacheOnDisk(true).build();
        String uri = "drawable://" + defaultImg;
        // An address starting with http loads from the web; anything else is taken as an avatar
        // drawable name with its prefix rewritten, so "icnMultiplayerAvatar3" becomes
        // "icn_multiplayer_avatar_3".
        if (!Utils.isEmpty(user.photoUrl))
            uri = user.photoUrl.startsWith("http") ? user.photoUrl : "drawable://" + App.getMyDrawable(user.photoUrl.replace("icnMultiplayerAvatar", "icn_multiplayer_avatar_"));
        ImageLoader.getInstance().displayImage(uri, img, options);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_challenge_status) {
            // A new duel with the same opponent: category pop-up, then the game
            ParseUser opponent = ParseUser.initFromDicAndID(_opponent.convertToDic(), Math.abs(_opponent.playerID));
            // The new duel starts this opponent at a score of 0.
            opponent.gameScore = 0;
            MultiplayerManager.createDuelWith(opponent);
            doButtonNewGame(v);
        }
    }

    @Override
    public void onOptionChoosen(String pOption, String pField) {
        // A category chosen in the pop-up is stored as the selected category before the game
        // starts; answers from any other pop-up go to SuperActivity.
        if (pField.equals("popup_category")) {
            _popup.dismiss();
            App.DB().insertValue(pOption, "CategoriaSelecionada");
            FabricsEventManager.eventGameStart("Multiplayer");
            startGame();
        } else
            super.onOptionChoosen(pOption, pField);
    }

    @Override
    public void onGroupClick(ExpandableView group, boolean userTouchEvent, int position) {
        // userTouchEvent carries the row's isExpanded: a tap toggles it
        group.doExpand(!userTouchEvent);
    }
}
