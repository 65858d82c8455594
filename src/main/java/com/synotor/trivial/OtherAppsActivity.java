/*
 * Shows a fixed web page of other apps in a WebView. After the first layout pass it checks the
 * connection and, when offline, shows a one-button popup that only closes itself. The page load is
 * requested in onCreate whatever the connection check later finds.
 */
package com.synotor.trivial;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.synotor.trivial.classes.SuperActivity;
import com.synotor.trivial.utils.PopUp;
import com.synotor.trivial.utils.TestConnection;

public class OtherAppsActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outras_apps);
        getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the connection check runs once rather than
                // on every later layout pass.
                getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!TestConnection.test()) {
                    PopUp.show(OtherAppsActivity.this, PopUp.POPUP_ONE_BUTTON);
                    PopUp.setMessage(OtherAppsActivity.this.getString(R.string.erro_necessario_conexao));
                    PopUp.setButtonTextAndListener(OtherAppsActivity.this.getString(R.string.ok), new View.OnClickListener() {
                        public void onClick(View v) {
                            PopUp.hide();
                        }
                    }, PopUp.BUTTON_ONE);
                }
            }
        });
        ((WebView) findViewById(R.id.webview_apps)).loadUrl("http://www.publisher.example/?cat=10");
    }
}
