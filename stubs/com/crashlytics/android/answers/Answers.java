// Stand-in for Answers event tracking (Fabric), which is not served: events go to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logAddToCart(AddToCartEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logShare(ShareEvent event) {
        Log.i(TAG, event.toString());
    }
}
