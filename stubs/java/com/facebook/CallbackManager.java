// Stand-in for the Facebook SDK's callback manager. The stand-in login opens no activity, so
// LoginManager hands its result straight to the registered callback and there is never an
// activity result to route here.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
