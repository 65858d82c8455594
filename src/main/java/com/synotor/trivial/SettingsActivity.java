/*
 * Shows the settings screen: four check boxes mirror stored "1"/"0" flags and write each change
 * back, and background music starts or stops at once. setUpLogin redraws the account section from
 * the stored user and Facebook ids. It runs on create, on resume, after a logout attempt, when
 * LoginTask or LogoutTask report through onTaskFinished, and after a failed Facebook login.
 * FacebookManager receives activity results and is released on destroy. A grid lists language
 * versions and opens the chosen one's URL. Buttons open the store page, a support mail with device
 * details, a question update check and a Facebook page.
 */
package com.synotor.trivial;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.synotor.trivial.classes.App;
import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.interfaces.IFacebookLoginDelegate;
import com.synotor.trivial.interfaces.ISyncTaskDelegate;
import com.synotor.trivial.objetos.LangApp;
import com.synotor.trivial.task.LoginTask;
import com.synotor.trivial.task.LogoutTask;
import com.synotor.trivial.utils.FacebookManager;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.TestConnection;
import com.synotor.trivial.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends SuperActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ISyncTaskDelegate, IFacebookLoginDelegate {

    /**
     * Created in onCreate and set to null in onDestroy, so onActivityResult relies on being called
     * between those two.
     */
    FacebookManager _facebookManager;

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the account section on every return, since the login state can change while
        // another screen such as LoginActivity is in front.
        setUpLogin();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the FacebookManager bound to the login button in onCreate.
        _facebookManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _facebookManager.onDestroy();
        _facebookManager = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_definicoes);

        // Each flag is stored as a string and only "1" checks its box, so any other value shows
        // unchecked; a missing key would make getString return null and the equals call throw.
        final Bundle bundle = App.DB().getValues(new String[]{"isConfirmacaoOn", "isMusicaOn", "isSonsJogoOn", "isImageQuestionsOn"});
        final CheckBox cb_checkAnswer = (CheckBox) this.findViewById(R.id.checkbox_confirmarResposta);
        final CheckBox cb_music = (CheckBox) this.findViewById(R.id.checkbox_musicaFundo);
        final CheckBox cb_soundEffects = (CheckBox) this.findViewById(R.id.checkbox_sonsJogo);
        final CheckBox cb_imageQuestion = (CheckBox) this.findViewById(R.id.checkbox_perguntasImagens);

        cb_checkAnswer.setChecked(bundle.getString("isConfirmacaoOn").equals("1"));
        cb_music.setChecked(bundle.getString("isMusicaOn").equals("1"));
        cb_soundEffects.setChecked(bundle.getString("isSonsJogoOn").equals("1"));
        cb_imageQuestion.setChecked(bundle.getString("isImageQuestionsOn").equals("1"));

        // Listeners are attached after the initial setChecked calls, so loading the stored state
        // neither writes it back nor starts the music.
        cb_checkAnswer.setOnCheckedChangeListener(this);
        cb_music.setOnCheckedChangeListener(this);
        cb_soundEffects.setOnCheckedChangeListener(this);
        cb_imageQuestion.setOnCheckedChangeListener(this);

        this.setListeners();

        // The manager is bound to the layout's Facebook login button, whose visibility setUpLogin
        // decides later.
        _facebookManager = new FacebookManager(this);
        _facebookManager.onCreate((LoginButton) findViewById(R.id.btn_loginFacebook));

        // Hides the support mail button when the language resource is fr, de, it, pl or nl,
        // compared without regard to case.
        if (getString(R.string.lingua).equalsIgnoreCase("fr") || getString(R.string.lingua).equalsIgnoreCase("de")
                || getString(R.string.lingua).equalsIgnoreCase("it") || getString(R.string.lingua).equalsIgnoreCase("pl")
                || getString(R.string.lingua).equalsIgnoreCase("nl")) {
            (this.findViewById(R.id.btn_enviarMail)).setVisibility(View.GONE);
        }

        this.setUpLogin();
        buildLanguageSection();
    }

    private void setListeners() {
        this.findViewById(R.id.btn_atualizarPerguntas).setOnClickListener(this);
        this.findViewById(R.id.btn_logout).setOnClickListener(this);
        this.findViewById(R.id.btn_avaliarApp).setOnClickListener(this);
        this.findViewById(R.id.btn_enviarMail).setOnClickListener(this);
        this.findViewById(R.id.btn_paginaFacebook).setOnClickListener(this);
    }

    /**
     * Picks one of three states from stored values: no app login (button reads login, name and
     * Facebook row hidden), logged in without Facebook (name and Facebook login shown), or logged
     * in with Facebook (name shown, Facebook row hidden); Utils.isEmptyDB decides whether an id
     * counts as absent.
     */
    public void setUpLogin() {
        final Bundle infoLogin = App.DB().getValues(new String[]{"idUtilizador", "idFacebook", "nomeUtilizador"});
        final boolean hasFacebook = !Utils.isEmptyDB(infoLogin.getString("idFacebook"));
        final boolean hasLogin = !Utils.isEmptyDB(infoLogin.getString("idUtilizador"));

        // When no Facebook id is stored but the login button's text, lowercased with an English
        // locale, contains "out", the Facebook SDK session is logged out so it matches the stored
        // state.
        if (!hasFacebook && ((LoginButton) findViewById(R.id.btn_loginFacebook)).getText().toString().toLowerCase(Locale.ENGLISH).contains("out")) {
            LoginManager.getInstance().logOut();
        }

        if (!hasLogin) { // ainda nao fez login no App
            ((Button) findViewById(R.id.btn_logout)).setText(R.string.login);
            ((TextView) findViewById(R.id.txt_introConta)).setText(R.string.texto_intro_conta_sem_login);
            findViewById(R.id.txt_nomeUtilizadorLogged).setVisibility(View.GONE);
            findViewById(R.id.txt_loginFacebook).setVisibility(View.GONE);
            findViewById(R.id.btn_loginFacebook).setVisibility(View.GONE);
        } else { // ja tem login feito
            ((Button) findViewById(R.id.btn_logout)).setText(R.string.logout);
            ((TextView) findViewById(R.id.txt_introConta)).setText(getString(R.string.texto_intro_conta_login));
            findViewById(R.id.txt_nomeUtilizadorLogged).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_nomeUtilizadorLogged)).setText(infoLogin.getString("nomeUtilizador"));

            if (!hasFacebook) { // login feito, mas sem Facebook
                findViewById(R.id.txt_loginFacebook).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_loginFacebook).setVisibility(View.VISIBLE);
            } else { // login feito, e à conta foi associado um login com Facebook
                findViewById(R.id.txt_loginFacebook).setVisibility(View.GONE);
                findViewById(R.id.btn_loginFacebook).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the other-languages grid from the stored cross-promotion list; a null or empty list
     * hides the whole section and returns early.
     */
    private void buildLanguageSection() {
        ArrayList<LangApp> apps = App.DB().getCrossPromotionAppsLangs();
        if ((apps == null) || (apps.size() == 0)) {
            findViewById(R.id.ll_outrosIdiomas).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.ll_outrosIdiomas).setVisibility(View.VISIBLE);
        GridView appsGridView = (GridView)findViewById(R.id.gridview_idiomas);

        // mede um botao de idioma para definir a largura das colunas
        View v = getLayoutInflater().inflate(R.layout.item_botao_idioma, appsGridView, false);
        // One item is inflated and measured off-screen so its width can serve as the column width;
        // with AUTO_FIT the grid then fits as many columns as its width allows, e.g. about three
        // for a 300 px grid and 100 px items.
        Utils.measureView(this, v);
        appsGridView.setColumnWidth(v.getMeasuredWidth());
        appsGridView.setNumColumns(GridView.AUTO_FIT);
        appsGridView.setAdapter(new CrossPromotionLangAdapter(apps));

    }

    /**
     * Turns the language list into grid cells, each holding one button labelled with the
     * upper-cased name; clicks are taken on the whole cell and open that entry's URL.
     */
    private class CrossPromotionLangAdapter extends BaseAdapter implements View.OnClickListener {
        final ArrayList<LangApp> _apps;
        final LayoutInflater _inflator;

        public CrossPromotionLangAdapter(ArrayList<LangApp> apps) {
            _apps = apps;
            _inflator = getLayoutInflater();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, though buildLanguageSection only builds the adapter for
            // a non-empty list.
            return _apps == null ? 0 : _apps.size();
        }

        @Override
        public Object getItem(int position) {
            return _apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LangApp item = (LangApp) getItem(position);

            ViewHolder holder;
            // New cells get a ViewHolder as tag and this adapter as click listener; recycled cells
            // keep both, so only text, position and enabled state are refreshed below.
            if (convertView == null) {
                convertView = _inflator.inflate(R.layout.item_botao_idioma, parent, false);

                holder = new ViewHolder();
                holder.buttonLang = (Button)convertView.findViewById(R.id.btn_idioma);
                // The inner button is made non-clickable so touches reach the cell, whose listener
                // handles them.
                holder.buttonLang.setClickable(false);

                convertView.setTag(holder);

                convertView.setOnClickListener(this);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.buttonLang.setText(item.Name.toUpperCase(Locale.ENGLISH));
            // Stored on every bind because a recycled cell can move to another position; onClick
            // reads it back from the tag.
            holder.position = position;

            // The entry whose name equals the current language resource is shown disabled, and
            // onClick checks the same condition again before opening anything.
            holder.buttonLang.setEnabled(!item.Name.equals(getString(R.string.lingua)));
            convertView.setEnabled(!item.Name.equals(getString(R.string.lingua)));

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Views without a holder tag are ignored.
            if ((v == null) || (v.getTag() == null))
                return;

            final ViewHolder holder = (ViewHolder) v.getTag();

            // Failures such as an unparsable URL or no app to view it are printed, and the click
            // then does nothing.
            try {
                LangApp app = _apps.get(holder.position);
                if (!app.Name.equals(getString(R.string.lingua))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(app.URL));
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Per-cell cache of the button and the position the cell currently shows.
         */
        class ViewHolder {
            Button buttonLang;
            int position;
        }
    }

    /**
     * Maps each of the four boxes to its stored key and saves "1" when checked, "0" when not; a
     * view with any other id saves nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        String fieldDB = null;

        if (buttonView.getId() == R.id.checkbox_confirmarResposta) {
            fieldDB = "isConfirmacaoOn";
        } else if (buttonView.getId() == R.id.checkbox_sonsJogo) {
            fieldDB = "isSonsJogoOn";
        } else if (buttonView.getId() == R.id.checkbox_perguntasImagens) {
            fieldDB = "isImageQuestionsOn";
        } else if (buttonView.getId() == R.id.checkbox_musicaFundo) {
            fieldDB = "isMusicaOn";
        }

        if (fieldDB != null) {
            App.DB().insertValue(isChecked ? "1" : "0", fieldDB);
        }

        // Music follows the box at once, after the setting is stored, as start() reads it. A
        // failure to start or stop is only printed.
        if (buttonView.getId() == R.id.checkbox_musicaFundo) {
            try {
                if (isChecked) {
                    App.Music().start();
                } else {
                    App.Music().stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens this app's store page through a market URI built from the package name, carrying the
     * same turn_music_off_please extra as the other outbound intents.
     */
    public void doButtonRateApp(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        intent.putExtra("turn_music_off_please", true);
        startActivity(intent);
    }

    /**
     * The subject is the title string formatted with the app name; the body opens with blank
     * lines, then lists app name, device, system version, language, country, app version and the
     * stored VersaoOnline value.
     */
    public void doButtonSendMail(View v) {
        String to = "support@mail.example";
        String subject = getString(R.string.email_titulo, getString(R.string.app_name));

        // Each version lookup falls back to "NaN" if the package info cannot be read, so the mail
        // is still offered.
        String versionCode = "NaN";
        try {
            versionCode = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String versionName = "NaN";
        try {
            versionName = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String body = "\n\n\n\n\n\n\n\n\n" +
                "App Name: " + getString(R.string.app_name) + " \n" +
                "Model: " + Build.MANUFACTURER + " (" + Build.MODEL + ") \n" +
                "System Version: " + Build.VERSION.SDK_INT + " \n" +
                "Language: " + Locale.getDefault().getDisplayLanguage() + " \n" +
                "Country: " + getResources().getConfiguration().locale.getDisplayCountry() + " \n" +
                "App Version: " + versionName + " (" + versionCode + ") \n" +
                "DB Version: " + App.DB().getValue("VersaoOnline");

        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.setType("vnd.android.cursor.dir/email");
        sendIntent.putExtra("turn_music_off_please", true);

        startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * Starts the update check only when TestConnection reports a connection; otherwise a
     * one-button popup says a connection is needed.
     */
    public void doButtonUpdateDatabase(View v) {
        if (TestConnection.test()) {
            startUpdateCheck(true);
        } else {
            PopUp.show(this, PopUp.POPUP_ONE_BUTTON);
            PopUp.setMessage(getString(R.string.erro_necessario_conexao));
            PopUp.setButtonTextAndListener(getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                }
            }, PopUp.BUTTON_ONE);
        }
    }

    /**
     * With no stored user id the button acts as login and opens LoginActivity; otherwise it asks
     * for confirmation and runs LogoutTask only on yes, and that task's result returns through
     * onTaskFinished.
     */
    public void doButtonLogout(View v) {
        if (Utils.isEmptyDB(App.DB().getValue("idUtilizador"))) {
            startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
        } else {
            PopUp.show(this, PopUp.POPUP_TWO_BUTTONS);
            PopUp.setMessage(getString(R.string.logout_mensagem));
            PopUp.setButtonTextAndListener(getString(R.string.sim), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                    new LogoutTask(SettingsActivity.this).execute();
                }
            }, PopUp.BUTTON_ONE);
            PopUp.setButtonTextAndListener(getString(R.string.nao), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUp.hide();
                }
            }, PopUp.BUTTON_TWO);
        }
        // Redraws the account section at once; a finished logout task redraws it again in
        // onTaskFinished.
        setUpLogin();
    }

    private void doButtonFacebook() {
        Intent facebookIntent;
        Uri uri;
        try {
            // usa a app do Facebook se estiver instalada
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/example.page");
        } catch (PackageManager.NameNotFoundException nnfe) {
            uri = Uri.parse("https://www.facebook.com/example.page");
        }
        facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
        facebookIntent.putExtra("turn_music_off_please", true);
        startActivity(facebookIntent);
    }

    /**
     * Routes clicks of the five buttons registered in setListeners by view id; other ids do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int viewId = v.getId();
        if (viewId == R.id.btn_atualizarPerguntas) {
            doButtonUpdateDatabase(v);
        } else if (viewId == R.id.btn_logout) {
            doButtonLogout(v);
        } else if (viewId == R.id.btn_avaliarApp) {
            doButtonRateApp(v);
        } else if (viewId == R.id.btn_enviarMail) {
            doButtonSendMail(v);
        } else if (viewId == R.id.btn_paginaFacebook) {
            doButtonFacebook();
        }
    }

    /**
     * Receives the results of LoginTask and LogoutTask, both started with this activity. A failure
     * clears the stored login and the Facebook session, and either way the account section is
     * redrawn.
     */
    @Override
    public void onTaskFinished(boolean success, JSONObject jObject) {
        if (!success) {
            App.DB().logout();
            LoginManager.getInstance().logOut();
        }
        setUpLogin();
    }

    @Override
    public void onFacebookLoginResult(boolean success) {
        // On success the current Facebook profile's id and the profile go to LoginTask with the
        // stored user id and empty strings in the first two slots; its result comes back through
        // onTaskFinished.
        if (success) {
            final Profile user = Profile.getCurrentProfile();
            new LoginTask(this)
                    .execute("", "", user.getId(), user, App.DB().getValue("idUtilizador"));
        } else {
            // On failure the stored login is cleared, the section redrawn and a general error
            // popup shown.
            App.DB().logout();
            setUpLogin();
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

    /**
     * Required by the delegate interface; friends results are not used on this screen.
     */
    @Override
    public void onFacebookFriendsResult(JSONArray jsonArray) {
    }
}
