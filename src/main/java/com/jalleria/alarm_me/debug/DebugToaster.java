/*
 * Shows a toast and logs the same message, but only when debug is enabled. isDebugEnabled returns
 * false, so showDebugToast does nothing and isNotDebug returns true.
 */
package com.jalleria.alarm_me.debug;

import android.content.Context;
import android.widget.Toast;

import com.jalleria.alarm_me.util.Logger;

public class DebugToaster {

    private static final Logger logger = new Logger(DebugToaster.class);

    public static boolean isNotDebug() {
	return !isDebugEnabled();
    }

    public static void showDebugToast(final Context context, final String msg) {

	if (isDebugEnabled()) {

	    //Long messages get a long toast, short ones a short toast
	    int length = msg != null && msg.length() >= 100 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

	    Toast.makeText(context, msg, length).show();
	    logger.logPlain(msg);
	}

    }

    public static boolean isDebugEnabled() { return false; }

}
