/*
 * Signs players up on the game server through ExternalAccess, seeds the app's saved values, then
 * opens the ranking screen and reads its rows. The checks cover positions, the one row marked in
 * the ME colour as the player's own, the next-page and show-more entries, and what is saved once
 * the list loads. The phone field is shared by until and list, so a test must set it before
 * polling. Player names carry System.nanoTime(), so rows left on the server by earlier runs don't
 * clash with this run's rows.
 */
package com.synotor.trivial;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.listas.RankingListItem;
import com.synotor.trivial.utils.ExternalAccess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ranking from the game server stand-in, which must be running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RankingTest {

    /** The background work that the test started ends with it. */
    @After
    public void finishBackground() throws Exception {
        Phone.finishBackground();
    }

    /**
     * Background colour of the player's own row; isMe compares the exact ARGB value, so a
     * ColorDrawable of any other colour does not count as marked.
     */
    private static final int ME = 0x66FFFFFF;
    private Phone phone;

    private void until(BooleanSupplier done) {
        // Checks done, then calls settle(100), for at most 150 rounds; a condition that is still
        // false after the last round fails the assert below instead of hanging the test.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            phone.settle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A player on the server (as the app signs one up), with points in one category slot (-1, 1..6). */
    private static String player(String name, String facebook, int slot, int points) throws Exception {
        // Without a Facebook id the player is signed up with a password and the registration flag;
        // with one, the Facebook id is sent with empty extra fields.
        JSONObject user = facebook == null
                ? ExternalAccess.sendData("insertUtilizador", new String[]{"idn", "idu", "idp", "idreg"}, new String[]{name, name, "pw", "1"})
                : ExternalAccess.sendData("insertUtilizador", new String[]{"idn", "idf", "idft", "idem", "idisp"}, new String[]{name, facebook, "", "", "nao"});
        // Seven comma-joined slots: index 0 takes slot -1 and indices 1..6 the categories. For
        // example, slot 3 with 1005 points sends 0,0,0,1005,0,0,0.
        String[] list = {"0", "0", "0", "0", "0", "0", "0"};
        list[slot < 0 ? 0 : slot] = "" + points;
        // Uses the ID from the sign-up reply; a reply without ID throws and fails the test.
        ExternalAccess.sendData("updateEstatisticas", new String[]{"idid", "idp"}, new String[]{user.getString("ID"), String.join(",", list)});
        return user.getString("ID");
    }

    private static List<RankingListItem> rows(ViewGroup list) {
        // Keeps only RankingListItem children, so indices into the result count ranking rows and
        // not every child view.
        List<RankingListItem> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof RankingListItem) {
                rows.add((RankingListItem) list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(RankingListItem row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean isMe(RankingListItem row) {
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == ME;
    }

    /** The only marked row: it must be the player's own. */
    private static RankingListItem me(ViewGroup list, String name) {
        // Fails if two rows are marked or none is, and checks that the marked row shows this
        // player's name.
        RankingListItem mine = null;
        for (RankingListItem row : rows(list)) {
            if (isMe(row)) {
                assertNull("one row is marked", mine);
                mine = row;
            }
        }
        assertNotNull(mine);
        assertEquals(name, text(mine, R.id.txt_nome));
        return mine;
    }

    private ViewGroup list(int id) {
        // Looks the view up in the activity on top at each call, so it still works after the
        // screen changes.
        return (ViewGroup) phone.top().findViewById(id);
    }

    @Test
    public void globalRankingMarksMeAndLoadsTheNextPage() throws Exception {
        long run = System.nanoTime();
        // Twenty rivals in category 3 with 1000 to 1019 points, so the best value is at least 1019
        // and the first page of ten can't reach the new player.
        for (int i = 0; i < 20; i++) {
            player("p" + run + "_" + i, null, 3, 1000 + i);
        }
        String name = "me" + run;
        String id = player(name, null, 3, 0);
        // Logged in, with a game of 5 points not sent yet; the ranking sends it first
        App.DB().insertValues(new String[]{"idUtilizador", "nomeUtilizador", "TotalPontosOnline3", "RecordPontosJogo3", "RankingCategoriaSelecionada"},
                new String[]{id, name, "5", "777", "3"});

        phone = new Phone().boot(MainScreenActivity.class);
        phone.tap("btn_ranking", 1);
        phone.settle(100);
        ViewGroup global = list(R.id.ll_rankingTodos);
        until(() -> global.getChildCount() > 0);
        // The Facebook login button shows because no idFacebook is saved.
        assertNotNull("not linked to Facebook", list(R.id.ll_ranking).findViewById(R.id.btn_loginFacebook));

        List<RankingListItem> rows = rows(global);
        for (int i = 0; i < 10; i++) {
            assertEquals("" + (i + 1), text(rows.get(i), R.id.txt_posicao));
        }
        // Values show a dot as thousands separator, as in 1.019, so dots are stripped before
        // parsing.
        assertTrue(Long.parseLong(text(rows.get(0), R.id.txt_valor).replace(".", "")) >= 1019);
        // The eleventh child, right after ten rows, is the next-page entry with id 102.
        assertTrue("the next page is offered", global.getChildAt(10).getId() == 102);
        RankingListItem mine = me(global, name);
        // The pending 5 points were sent before the list loaded, so the server now holds 0 + 5 =
        // 5.
        assertEquals("5", text(mine, R.id.txt_valor));
        int position = Integer.parseInt(text(mine, R.id.txt_posicao));
        // The 20 rivals all have at least 1000 points, so the player ranks 21st or lower.
        assertTrue(position > 20);
        // Once sent, the unsent total is reset to 0 so it is not sent twice.
        assertEquals("0", App.DB().getValue("TotalPontosOnline3"));

        global.getChildAt(10).performClick();
        // Clicking the entry appends the next page, so more than 20 rows show once it loads.
        until(() -> rows(global).size() > 20);
        rows = rows(global);
        for (int i = 0; i < 20; i++) {
            assertEquals("" + (i + 1), text(rows.get(i), R.id.txt_posicao));
        }
        // The player's own row keeps the same position on the longer list.
        assertEquals("" + position, text(me(global, name), R.id.txt_posicao));

        // Best game instead of points
        phone.top().findViewById(R.id.btn_rankingSerie).performClick();
        // The best-game ranking shows the saved record of 777, and the choice is stored as
        // RankingSelecionado "2".
        until(() -> rows(global).size() > 0 && "777".equals(text(me(global, name), R.id.txt_valor)));
        assertEquals("2", App.DB().getValue("RankingSelecionado"));
    }

    @Test
    public void friendsRankingShowsTopThreeAndTheRowsAroundMe() throws Exception {
        long run = System.nanoTime();
        StringBuilder friends = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            // Four friends in category 2 with 100 to 400 points and Facebook ids run+"1" to
            // run+"4"; the same ids go into the friends JSON.
            player("f" + i + "_" + run, run + "" + i, 2, 100 * i);
            friends.append(i > 1 ? "," : "").append("{\"id\":\"").append(run).append(i).append("\",\"name\":\"F").append(i).append("\"}");
        }
        String name = "fb" + run;
        String id = player(name, run + "0", 2, 0);
        // Writes the account file into the app's files dir: the player's Facebook id run+"0", the
        // name, and the four friends.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "facebook-account.json").toPath(),
                ("{\"id\":\"" + run + "0\",\"name\":\"" + name + "\",\"friends\":[" + friends + "]}").getBytes("UTF-8"));
        // Logs the Facebook SDK out, so any earlier login does not carry into this test.
        LoginManager.getInstance().logOut();
        App.DB().insertValues(new String[]{"idUtilizador", "nomeUtilizador", "idFacebook"}, new String[]{id, name, run + "0"});

        phone = new Phone().boot(MainScreenActivity.class);
        phone.tap("btn_ranking", 1);
        phone.settle(200);
        phone.tap("ll_categoriaAtual", 1);
        // Choosing the entertainment category saves RankingCategoriaSelecionada as "2", as
        // asserted below.
        phone.tap("btn_categoriaEntretenimento", 1);
        ViewGroup ranking = list(R.id.ll_ranking);
        // The first load (all categories) shows 5 rows too: wait for the category's load to end
        until(() -> rows(ranking).size() == 5 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2", App.DB().getValue("RankingCategoriaSelecionada"));
        // No login button, because an idFacebook is saved.
        assertNull(ranking.findViewById(R.id.btn_loginFacebook));

        // Top three, "show more", then the rows around me (4th and 5th)
        List<RankingListItem> rows = rows(ranking);
        // Expected order by points: f4 with 400, f3 300, f2 200, f1 100, then the player with 0.
        String[] names = {"f4_" + run, "f3_" + run, "f2_" + run, "f1_" + run, name};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], text(rows.get(i), R.id.txt_nome));
            assertEquals("" + (i + 1), text(rows.get(i), R.id.txt_posicao));
        }
        // Child 3 is the show-more entry, id 101, placed between the top three and the rows around
        // the player.
        assertEquals(101, ranking.getChildAt(3).getId());
        assertEquals("5", text(me(ranking, name), R.id.txt_posicao));

        ranking.getChildAt(3).performClick();
        // With only five players nothing was hidden, so after the click the list holds exactly
        // five children and the player stays 5th.
        assertEquals(5, ranking.getChildCount());
        assertEquals("5", text(me(ranking, name), R.id.txt_posicao));
    }

    @Test
    public void offlineRankingSaysSo() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Booted straight into the ranking while offline: the pop-up explains why, and the global
        // list stays empty.
        phone = new Phone().boot(RankingActivity.class);
        phone.settle(200);
        assertEquals("You need an internet connection for this.", ((TextView) phone.find("txt_pergunta", 1)).getText().toString());
        assertEquals(0, list(R.id.ll_rankingTodos).getChildCount());
    }
}
