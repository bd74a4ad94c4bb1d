package com.jalleria.alarm_me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmHereService;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would and prints what the screen shows. Its name matches none of
 * surefire's test patterns, so only `-Dtest=AppStart` runs it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's own services, bound in process as the device would.
        bind(app, BillingService.class, Robolectric.buildService(BillingService.class).create().get().onBind(null));
        bind(app, AlarmHereService.class, Robolectric.buildService(AlarmHereService.class).create().get().onBind(null));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application: " + app.getClass().getName());
        Activity activity = null;
        // Follows each screen of the app that the current one starts, as the system would.
        while (intent != null && intent.getComponent() != null) {
            System.out.println("start: " + intent);
            // setup() takes the screen through create, start and resume, as a launch would.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Runs posted work, so a start made from a handler is seen too.
            shadowOf(Looper.getMainLooper()).idle();
            // Each started intent is taken once. The loop ends when a screen starts nothing, or
            // starts an intent without a component.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("resumed: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    private static void print(View view) {
        // Only what can be seen: shown, not transparent, and inside the window.
        if (!view.isShown() || view.getAlpha() == 0 || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Button and EditText are TextViews, so they are tested before TextView.
        if (view instanceof Button) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            System.out.println("  button: " + view.getContentDescription());
        } else if (view instanceof EditText) {
            System.out.println("  field: " + ((EditText) view).getText() + " (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
