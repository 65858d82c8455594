// Stand-in for the Facebook SDK's game request dialog: shows nothing and sends nothing; an
// invitation is only logged (tag "GameRequestDialog") with its recipient, title and message.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, GameRequestContent content) {
        Log.i("GameRequestDialog", "game request to " + content.getTo() + ": " + content.getTitle() + " / " + content.getMessage());
    }
}
