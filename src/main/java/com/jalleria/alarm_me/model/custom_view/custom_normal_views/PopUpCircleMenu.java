/*
 * Draws a pop-up menu of four action buttons plus an exit button, which expands and collapses by
 * animating the button sizes and the menu's alpha. Three ShowHideAnimator instances share the
 * work: one resizes the four action buttons together, one resizes the exit button, and one sets
 * the whole view's alpha. Expanding shows the action buttons and alpha at once and the exit button
 * 125 ms later, while collapsing runs in the reverse order. A single click handler forwards each
 * action to the MenuListener and then collapses the menu.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.util.message.ShowHideAnimator;

public class PopUpCircleMenu extends BaseCustomView {

    private View showAllAlarmsButton;
    private View settingsButton;
    private View stopAllAlarmsButton;
    private ShowHideAnimator alphaAnimator;
    private ShowHideAnimator childAnimator;
    private ShowHideAnimator exitAnimator;
    /**
     * Its initializer runs after the base constructor's inflateLayout, so it must not be set
     * there.
     */
    private boolean isOpen = false;
    private View exitButton;
    private View createAlarmButton;
    private MenuListener listener;
    /**
     * Read as whole pixels from dimension resources, then passed to the two size animators.
     */
    private float mainMenuSize;
    private float fabSize;

    public PopUpCircleMenu(Context context) {
        super(context);
    }

    public PopUpCircleMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopUpCircleMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout(LayoutInflater inflater) {
        inflater.inflate(R.layout.pop_up_circle_menu, this);
        exitButton = findViewById(R.id.exitButton);
        createAlarmButton = findViewById(R.id.createAlarm);
        showAllAlarmsButton = findViewById(R.id.showAllAlarms);
        settingsButton = findViewById(R.id.settings);
        stopAllAlarmsButton = findViewById(R.id.stopAllAlarms);
        mainMenuSize = getContext().getResources().getDimensionPixelSize(R.dimen.pop_menu_main_menu);
        fabSize = getContext().getResources().getDimensionPixelSize(R.dimen.main_maps_fab_size);
        childAnimator = new ShowHideAnimator(new ShowHideAnimator.ShowHideTarget() {

            public float getValue() {
                return settingsButton.getWidth();
            }

            // One value drives all four action buttons, so they always grow and shrink to the same
            // square size.
            public void setValue(float value) {
                setViewSize(settingsButton, value);
                setViewSize(createAlarmButton, value);
                setViewSize(showAllAlarmsButton, value);
                setViewSize(stopAllAlarmsButton, value);
            }

            public Class getLogTag() {
                return PopUpCircleMenu.class;
            }
        }, mainMenuSize, 0f);
        exitAnimator = new ShowHideAnimator(new ShowHideAnimator.ShowHideTarget() {

            public float getValue() {
                return exitButton.getWidth();
            }

            public void setValue(float value) {
                setViewSize(exitButton, value);
            }

            public Class getLogTag() {
                return PopUpCircleMenu.class;
            }
        }, fabSize, 0f);
        alphaAnimator = new ShowHideAnimator(new ShowHideAnimator.ShowHideTarget() {

            public float getValue() {
                return getAlpha();
            }

            public void setValue(float value) {
                setAlpha(value);
            }

            public Class getLogTag() {
                return PopUpCircleMenu.class;
            }
        }, 1f, 0f);
        // Each action button calls its listener method when a listener is set, and every button,
        // exit included, then collapses the menu.
        OnClickListener onClickListener = new OnClickListener() {

            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.exitButton:
                        collapse();
                        break;
                    case R.id.createAlarm:
                        if (listener != null) {
                            listener.onCreateAlarm();
                        }
                        collapse();
                        break;
                    case R.id.showAllAlarms:
                        if (listener != null) {
                            listener.onShowAllAlarms();
                        }
                        collapse();
                        break;
                    case R.id.stopAllAlarms:
                        if (listener != null) {
                            listener.onStopAllAlarms();
                        }
                        collapse();
                        break;
                    case R.id.settings:
                        if (listener != null) {
                            listener.onSettings();
                        }
                        collapse();
                        break;
                }
            }
        };
        exitButton.setOnClickListener(onClickListener);
        createAlarmButton.setOnClickListener(onClickListener);
        showAllAlarmsButton.setOnClickListener(onClickListener);
        settingsButton.setOnClickListener(onClickListener);
        stopAllAlarmsButton.setOnClickListener(onClickListener);
        // Puts all three animators in the hidden state at construction, so the menu starts
        // collapsed, matching isOpen being false.
        exitAnimator.hideImmediately();
        childAnimator.hideImmediately();
        alphaAnimator.hideImmediately();
    }

    private void setViewSize(View view, float width) {
        // The cast requires each button's parent in pop_up_circle_menu to be a RelativeLayout;
        // width and height are set equal from the float truncated to int, so 47.8 becomes 47.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.height = layoutParams.width = (int) width;
        view.setLayoutParams(layoutParams);
    }

    public boolean collapse() {
        // The menu view stops taking clicks and isOpen turns false at once, before any animation
        // finishes.
        setClickable(false);
        isOpen = false;
        // new Handler() binds to the calling thread's Looper, so collapse and expand must be
        // called from a thread that has one, normally the UI thread.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                childAnimator.hide();
                alphaAnimator.hide();
            }
        }, 125);
        // Returns whatever the exit animator's hide reports; the delayed hides of the other two
        // animators are not reflected in it.
        return exitAnimator.hide();
    }

    public void expand() {
        setClickable(true);
        isOpen = true;
        childAnimator.show();
        alphaAnimator.show();
        // The exit button appears 125 ms after the action buttons start, mirroring collapse, which
        // hides it first.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                exitAnimator.show();
            }
        }, 125);
    }

    public boolean isExpanded() {
        return isOpen;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public interface MenuListener {

        public void onStopAllAlarms();

        public void onSettings();

        public void onShowAllAlarms();

        public void onCreateAlarm();
    }
}
