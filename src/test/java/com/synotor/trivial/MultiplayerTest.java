package com.synotor.trivial;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.interfaces.MultiplayerAcceptProtocol;
import com.synotor.trivial.interfaces.MultiplayerObjectDelegate;
import com.synotor.trivial.interfaces.MultiplayerSendDuelProtocol;
import com.synotor.trivial.objetos.DuelHistory;
import com.synotor.trivial.objetos.DuelObj;
import com.synotor.trivial.objetos.ParseUser;
import com.synotor.trivial.objetos.Question;
import com.synotor.trivial.utils.Constants;
import com.synotor.trivial.utils.GameManager;
import com.synotor.trivial.utils.MultiplayerManager;
import com.synotor.trivial.utils.MultiplayerManager.MultiplayerResult;
import com.synotor.trivial.utils.MultiplayerManager.MultiplayerReturnType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Duels and world games on the servers of stubs/servers.sh (Parse, game web API), which must be running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MultiplayerTest implements MultiplayerObjectDelegate, MultiplayerAcceptProtocol, MultiplayerSendDuelProtocol {

    /** The background work that the test started ends with it. */
    @After
    public void finishBackground() throws Exception {
        Phone.finishBackground();
    }

    static final Random RND = new Random();
    HashMap<MultiplayerReturnType, ArrayList<DuelObj>> lists;
    DuelObj found;
    MultiplayerSendDuelProtocol.MultiplayerSendErrors notFound;
    MultiplayerAcceptedErrors accepted;

    /**
     * Through the screens: Ann challenges her Facebook friend Bob, Bob accepts and plays, and both
     * see the finished duel with Ann as the winner. Both accounts are made on the game server by
     * their Facebook login.
     */
    @Test
    public void friendDuelIsPlayedByBothAndBothSeeTheWinner() throws Exception {
        String fbA = "7" + (10000000 + RND.nextInt(89999999)), fbB = "8" + (10000000 + RND.nextInt(89999999));
        phone = new Phone().boot(MainScreenActivity.class);
        facebookLogin(fbB, "Bob", fbA, "Ann");
        final String b = App.DB().getValue("idUtilizador");
        logout();
        facebookLogin(fbA, "Ann", fbB, "Bob");
        final String a = App.DB().getValue("idUtilizador");
        openDuels();
        phone.tap("btn_challenge_a_friend", 1);
        phone.settle(300);
        assertEquals("Bob", text("txt_player_name"));
        phone.tap("img_player", 1);
        phone.tap("btn_categoriaGeografia", 1);
        playDuel(true);
        assertEquals("Waiting for your opponent", text("txt_summary"));
        assertEquals("-", text("txt_result_value_p2"));
        assertTrue(text("txt_challenge_countdown"), text("txt_challenge_countdown").startsWith("Time left to play: 47h"));
        awaitDuel(MultiplayerManager.player1IDLabel, a, 1);

        logout();
        facebookLogin(fbB, "Bob", fbA, "Ann");
        openDuels();
        assertEquals("Ann", text("txt_player_name"));
        phone.tap("img_player", 1);
        awaitScreen(QuestionActivity.class);
        playDuel(false);
        assertEquals("You lose", text("txt_summary"));
        assertEquals("0", text("txt_result_value_p1"));
        awaitDuel(MultiplayerManager.player2IDLabel, b, 3);

        logout();
        facebookLogin(fbA, "Ann", fbB, "Bob");
        openDuels();
        phone.tap("img_player", 1);
        awaitScreen(FinalScreenMultiplayerActivity.class);
        assertEquals("Bob", text("txt_player2_name"));
        assertEquals("You win!", text("txt_summary"));
        assertEquals("1 0 0", text("txt_wins_value") + " " + text("txt_draws_value") + " " + text("txt_defeats_label"));
        assertEquals("0", text("txt_result_p2"));
        // a tap on the game shows its scores question by question
        assertEquals(0, phone.find("ll_view_to_expand", 1).getHeight());
        phone.tap("tr_expandable_root", 1);
        phone.settle(1500);
        assertTrue(phone.find("ll_view_to_expand", 1).getHeight() > 0);

        phone.tap("btn_challenge_status", 1);
        phone.tap("btn_categoriaHistoria", 1);
        awaitScreen(QuestionActivity.class);
        assertEquals(Long.parseLong(b), MultiplayerManager.playingDuel.player2.playerID);
        assertEquals(MultiplayerManager.MultiplayerType.MultiplayerChallenger, MultiplayerManager.typeOfMultyplayer);
    }

    /** The duel lists of the user: your turn, their turn; finished duels go to the histories by opponent. */
    @Test
    public void listSortsDuelsByStatusAndSide() throws Exception {
        ParseUser me = user("Me"), y = user("Yan"), z = user("Zoe");
        DuelObj fromY = challenge(y, me, 4);
        DuelObj fromZ = challenge(z, me, 2);
        DuelObj toY = challenge(me, y, 1);
        DuelObj listedZ = accept(fromZ, me);
        // a duel that is started can no longer be accepted (another device, a second tap)
        assertEquals(MultiplayerAcceptedErrors.MultiplayerAcceptedErrorDuelAlreadyStarted, accept(listedZ));

        loadLists();
        assertEquals(ids(fromY), ids(lists.get(MultiplayerReturnType.MultiplayerReturnChallenges)));
        assertEquals(ids(toY), ids(lists.get(MultiplayerReturnType.MultiplayerReturnInProgressChallenges)));

        play(listedZ, 3);
        loadLists();
        assertEquals(ids(fromY), ids(lists.get(MultiplayerReturnType.MultiplayerReturnChallenges)));
        assertTrue(lists.get(MultiplayerReturnType.MultiplayerReturnCompleteChallenges).isEmpty());
        DuelHistory vsZ = MultiplayerManager.multiplayerAllResults.get("" + z.playerID);
        assertEquals(ids(fromZ), ids(vsZ.games));
        assertEquals(1, vsZ.player1Wins);
    }

    /** A finished duel is counted once, on the Score row of the pair, and each side reads it as its own. */
    @Test
    public void resultIsCountedForBothPlayers() throws Exception {
        ParseUser a = user("Ann"), b = user("Bob");
        // a first duel, a draw, then a second one that the challenger wins
        play(accept(challenge(a, b, 2), b), 2);
        DuelObj second = challenge(a, b, 3);
        play(accept(second, b), 1);

        loadLists();
        DuelHistory bVsA = MultiplayerManager.multiplayerAllResults.get("" + a.playerID);
        assertEquals("b: wins, defeats, draws", "0 1 1", bVsA.player1Wins + " " + bVsA.player2Wins + " " + bVsA.draws);
        assertEquals(2, bVsA.games.size());
        assertEquals(MultiplayerResult.MultiplayerResultILost, MultiplayerManager.calculateResultFor(bVsA.games.get(0)));
        login(a);
        loadLists();
        DuelHistory aVsB = MultiplayerManager.multiplayerAllResults.get("" + b.playerID);
        assertEquals("a: wins, defeats, draws", "1 0 1", aVsB.player1Wins + " " + aVsB.player2Wins + " " + aVsB.draws);
        assertEquals(MultiplayerResult.MultiplayerResultIWin, MultiplayerManager.calculateResultFor(aVsB.games.get(0)));
        assertEquals(1, ParseQuery.getQuery("Score").whereEqualTo("player1ID", a.playerID).count());
    }

    /**
     * A finished game of a logged-in user is stored as a world game; the random search of
     * another user finds it, never the user's own games, and counts its use.
     */
    @Test
    public void randomSearchFindsWorldGamesOfOthersOnly() throws Exception {
        ParseUser a = user("Ann"), b = user("Bob");
        int category = 100000 + RND.nextInt(100000);
        finishGame(a, category);
        login(a);
        App.DB().insertValue("" + category, "CategoriaSelecionada");
        search();
        assertNull(found);
        assertEquals(MultiplayerSendDuelProtocol.MultiplayerSendErrors.MultiplayerSendErrorConnectionError, notFound);

        finishGame(b, category);
        login(a);
        App.DB().insertValue("" + category, "CategoriaSelecionada");
        // each search skips a random number of games, mostly more than the one there is
        for (int i = 0; i < 400 && found == null; i++)
            search();
        assertEquals(b.playerID, found.player1.playerID);
        assertEquals("Bob", found.player1.name);
        assertEquals(10, found.values.getJSONArray("questions").length());
        final ParseQuery<ParseObject> q = ParseQuery.getQuery("WorldGames").whereEqualTo("player1ID", b.playerID);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return q.getFirst().getInt("numberOfUsages") == 1;
            }
        });
    }

    /** A duel made where more questions exist: each question missing here is played as another one, under the duel's id. */
    @Test
    public void duelQuestionsMissingHereAreEachReplacedByAnother() {
        App.DB().insertValue("1", "CategoriaSelecionada");
        List<Question> questions = GameManager.getQuestions(true, new int[]{1, 2, 3, 4, 5, 6, 7, 8, 900001, 900002});
        HashSet<Integer> ids = new HashSet<>();
        for (Question q : questions)
            ids.add(q.ID);
        assertEquals(10, ids.size());
        assertEquals(900002, questions.get(9).MPID);
    }

    /** A Facebook user whose friends cannot be loaded (no Facebook session) still gets the duel lists. */
    @Test
    public void duelListsComeWhenTheFacebookFriendsCannotBeLoaded() throws Exception {
        ParseUser a = user("Ann");
        AccessToken.setCurrentAccessToken(null);
        App.DB().insertValues(new String[]{"idUtilizador", "nomeUtilizador", "idFacebook"}, new String[]{"" + a.playerID, a.name, "7" + a.playerID});
        MultiplayerManager.init();
        loadLists();
        assertTrue(lists.get(MultiplayerReturnType.MultiplayerReturnChallenges).isEmpty());
    }

    /** A tapped duel skips one reload on return; leaving the screen and coming back reloads the lists. */
    @Test
    public void listsReloadWhenTheScreenComesBackAgainAfterATap() throws Exception {
        ParseUser me = user("Me"), y = user("Yan"), z = user("Zoe");
        challenge(me, y, 1);
        login(me);
        phone = new Phone().boot(MainScreenActivity.class);
        openDuels();
        challenge(z, me, 2);
        login(me);
        phone.tap("img_player", 1);
        awaitScreen(FinalScreenMultiplayerActivity.class);
        back();
        // the home key, then back to the app
        phone.stack.get(phone.stack.size() - 1).pause().stop().restart().resume();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ((GridView) phone.top().findViewById(R.id.grid_your_turn)).getCount() == 1;
            }
        });
    }

    /** A game whose question was swapped (its image could not be had) still lists all ten questions in its scores. */
    @Test
    public void gameScoresListEveryQuestionWhenOneWasSwapped() throws Exception {
        ParseUser a = user("Ann"), b = user("Bob");
        DuelObj duel = accept(challenge(a, b, 2), b);
        swapFirstQuestion = true;
        play(duel, 1);
        phone = new Phone().boot(MainScreenActivity.class);
        openDuels();
        phone.tap("img_player", 1);
        awaitScreen(FinalScreenMultiplayerActivity.class);
        assertEquals(10, ((ViewGroup) phone.find("ll_view_to_expand", 1)).getChildCount());
    }

    // ---- the screens ----

    Phone phone;

    String text(String id) {
        return ((TextView) phone.find(id, 1)).getText().toString();
    }

    void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++)
            phone.settle(100);
        assertTrue(done.call());
    }

    void awaitScreen(final Class<?> screen) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isInstance(phone.top());
            }
        });
    }

    /** The device's back key on the top screen (Phone.back takes the windows of the screens below for pop-ups). */
    void back() {
        phone.top().onBackPressed();
        phone.settle(300);
    }

    /** Facebook login from the main screen, with the account (and its one friend) the Facebook stand-in signs in. */
    void facebookLogin(final String id, String name, String friendId, String friendName) throws Exception {
        File account = File.createTempFile("facebook", ".json");
        account.deleteOnExit();
        Files.write(account.toPath(), new JSONObject().put("id", id).put("name", name)
                .put("friends", new JSONArray().put(new JSONObject().put("id", friendId).put("name", friendName))).toString().getBytes("UTF-8"));
        System.setProperty("facebook.account", account.getPath());
        phone.tap("btn_login_facebook", 1);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return id.equals(App.DB().getValue("idFacebook"));
            }
        });
        phone.settle(500);
    }

    void logout() throws Exception {
        while (!(phone.top() instanceof MainScreenActivity))
            back();
        phone.settle(200);
        phone.tap("btn_definicoes", 1);
        phone.settle(200);
        phone.tap("btn_logout", 1);
        phone.tap("btn_acao1", 1);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return App.DB().getValue("idUtilizador").isEmpty();
            }
        });
        phone.settle(500);
        back();
        awaitScreen(MainScreenActivity.class);
    }

    /** The duel screen, once its lists (and the Facebook friends they wait for) are loaded. */
    void openDuels() throws Exception {
        phone.tap("rl_btn_multiplayer_mode", 1);
        awaitScreen(MultiplayerChallengeActivity.class);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return MultiplayerManager.allMyChallenges != null && MultiplayerManager.getDelegate == null;
            }
        });
        phone.settle(200);
    }

    /** The ten questions, all right or all wrong, then the duel's final screen. */
    void playDuel(boolean right) throws Exception {
        awaitScreen(QuestionActivity.class);
        for (int n = 0; n < 10; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DURATION_QUESTION_ANIMATION_DELAY + 1000));
            String correct = GameManager.getCurrentQuestion().AnswerCorrect;
            for (int i = 1; i <= 4; i++) {
                if (text("btn_resposta" + i).equals(correct) == right) {
                    phone.tap("btn_resposta" + i, 1);
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DURATION_CHANGE_SCREEN_ANIMATION));
        }
        awaitScreen(FinalScreenMultiplayerActivity.class);
    }

    /** Waits until the server holds the duel of that player with that status. */
    void awaitDuel(final String field, final String playerId, final int status) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ParseQuery.getQuery("Multiplayer").whereEqualTo(field, Integer.parseInt(playerId)).whereEqualTo("status", status).count() == 1;
            }
        });
    }

    // ---- the program's own steps, as its screens join them ----

    static ParseUser user(String name) {
        ParseUser u = new ParseUser();
        u.playerID = 1000000 + RND.nextInt(1000000000);
        u.name = name;
        return u;
    }

    void login(ParseUser u) {
        App.DB().insertValues(new String[]{"idUtilizador", "nomeUtilizador", "idFacebook"}, new String[]{"" + u.playerID, u.name, ""});
        MultiplayerManager.init();
    }

    void loadLists() throws Exception {
        lists = null;
        MultiplayerManager.getMyDuelListWithDelegate(this);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return lists != null;
            }
        });
    }

    /** The challenger opens the duel screen, picks the friend and category 1, and plays. */
    DuelObj challenge(ParseUser from, ParseUser to, int pointsEach) throws Exception {
        login(from);
        loadLists();
        MultiplayerManager.createDuelWith(to);
        App.DB().insertValue("1", "CategoriaSelecionada");
        return play(null, pointsEach);
    }

    MultiplayerAcceptedErrors accept(DuelObj duel) throws Exception {
        accepted = null;
        MultiplayerManager.acceptChallengeWithCompletionDelegate(duel, this);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return accepted != null;
            }
        });
        return accepted;
    }

    DuelObj accept(DuelObj duel, ParseUser as) throws Exception {
        login(as);
        loadLists();
        DuelObj mine = find(MultiplayerReturnType.MultiplayerReturnChallenges, duel);
        assertEquals(MultiplayerAcceptedErrors.MultiplayerAcceptedErrorNil, accept(mine));
        return mine;
    }

    boolean swapFirstQuestion;

    /** Ten questions (the duel's, or new ones) answered for pointsEach each, the game ended and the duel sent. */
    DuelObj play(DuelObj duel, int pointsEach) throws Exception {
        int[] ids = null;
        if (duel != null) {
            JSONArray q = duel.values.getJSONArray("questions");
            ids = new int[q.length()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = q.getInt(i);
        }
        App.DB().insertValue("multiplayer", "ModoJogoSelecionado");
        GameManager.getQuestions(true, ids);
        if (swapFirstQuestion)
            GameManager.replaceQuestion();
        for (int i = 0; i < 10; i++)
            GameManager.addScoreForQuestion("" + pointsEach);
        GameManager.endTheGame();
        MultiplayerManager.sendDuelWithCompletionDelegate(this);
        final DuelObj sent = MultiplayerManager.playingDuel;
        final int status = duel == null ? 1 : 3;
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return sent.pfObject.getObjectId() != null
                        && ParseQuery.getQuery("Multiplayer").get(sent.pfObject.getObjectId()).getInt("status") == status;
            }
        });
        return sent;
    }

    /** A plain game of category 1 by a logged-in user, its world game stored under the given category. */
    void finishGame(ParseUser u, final int category) throws Exception {
        login(u);
        App.DB().insertValues(new String[]{"CategoriaSelecionada", "ModoJogoSelecionado"}, new String[]{"1", "desafio"});
        GameManager.getQuestions(true, null);
        for (int i = 0; i < 10; i++)
            GameManager.addScoreForQuestion("5");
        App.DB().insertValue("" + category, "CategoriaSelecionada");
        final int before = ParseQuery.getQuery("WorldGames").whereEqualTo("category", category).count();
        GameManager.endTheGame();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ParseQuery.getQuery("WorldGames").whereEqualTo("category", category).count() == before + 1;
            }
        });
    }

    void search() throws Exception {
        found = null;
        notFound = null;
        MultiplayerManager.getRandomWithDelegate(this);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return found != null || notFound != null;
            }
        });
    }

    DuelObj find(MultiplayerReturnType type, DuelObj duel) {
        for (DuelObj d : lists.get(type))
            if (d.objectID.equals(duel.pfObject.getObjectId()))
                return d;
        throw new AssertionError("duel not listed");
    }

    static List<String> ids(List<DuelObj> duels) {
        List<String> ids = new ArrayList<>();
        for (DuelObj d : duels)
            ids.add(d.pfObject.getObjectId());
        java.util.Collections.sort(ids);
        return ids;
    }

    static List<String> ids(DuelObj... duels) {
        return ids(java.util.Arrays.asList(duels));
    }

    /** Runs the main looper until the condition holds (Parse answers reach it there), at most 20 s. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Override
    public void receivedDuels(HashMap<MultiplayerReturnType, ArrayList<DuelObj>> duels) {
        lists = duels;
    }

    @Override
    public void receivedDuels(DuelObj duel) {
        found = duel;
    }

    @Override
    public void duelsNotReceivedDueTo(MultiplayerSendDuelProtocol.MultiplayerSendErrors error) {
        notFound = error;
    }

    @Override
    public void duelAcceptedSuccessful(boolean success, MultiplayerAcceptedErrors error) {
        accepted = error;
    }

    @Override
    public void duelSentSuccessful(boolean success, MultiplayerSendDuelProtocol.MultiplayerSendErrors error) {
        assertTrue(success);
    }
}
