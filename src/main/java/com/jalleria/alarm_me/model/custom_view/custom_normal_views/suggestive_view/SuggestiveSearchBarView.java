/*
 * A search bar with a location button, an auto-complete panel whose width animates open and shut,
 * and a dimmed background shown while the text field has focus. Lookups go through a
 * SuggestiveSearchPresenter that only findInActivity creates, so the view must be obtained that
 * way before focus, clear, back or load calls run. Gaining focus attaches the presenter's text
 * watcher and dims the background, and losing focus detaches the watcher. The background's
 * clickable flag doubles as the "search active" state read by handleBack and the clear button. A
 * pick returns through SearchListener, which fills the field and forwards to the
 * OnLocationSelectedListener.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jalleria.alarm_me.AppStyleables;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.BaseCustomView;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.message.ShowHideAnimator;

public class SuggestiveSearchBarView extends BaseCustomView {
    private static final Logger LOG = new Logger(SuggestiveSearchBarView.class);
    /**
     * When true, the clear button collapses the panel on an empty query and shows a back arrow.
     */
    private boolean allowMinimize = true;
    private FloatingActionButton locationButton;
    /**
     * Null until initSuggestions runs from findInActivity.
     */
    private SuggestiveSearchPresenter suggestionsController;
    /**
     * Null until the runnable posted in inflateLayout runs after layout; collapseSuggestions and
     * expandSuggestions check for this.
     */
    private ShowHideAnimator autoCompleteAnimator;
    private ShowHideAnimator alphaAnimator;
    private View darkBackground;
    private EditText searchEntry;
    private View autoCompleteView;
    private View clearButton;
    private AppCompatImageView clearIcon;
    private View mainPanel;
    /**
     * Records an expand request made before the animator exists, so the posted runnable can apply
     * it once.
     */
    private boolean pendingExpand;
    private OnLocationSelectedListener locationListener;

    public SuggestiveSearchBarView(Context context) {
        this(context, null);
    }

    public SuggestiveSearchBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuggestiveSearchBarView(Context context,
                                   AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout(LayoutInflater layoutInflater) {
        layoutInflater.inflate(R.layout.suggestive_search_view, this, true);
        locationButton = (FloatingActionButton) findViewById(R.id.locationSearchButton);
        darkBackground = findViewById(R.id.darkBackground);
        mainPanel = findViewById(R.id.suggestiveMainPanel);
        autoCompleteView = findViewById(R.id.autoCompleteView);
        // Posted so that getWidth() returns the measured width rather than 0 before layout. The
        // animator moves the layout width between that full width and 0.
        autoCompleteView.post(new Runnable() {
            @Override
            public void run() {
                autoCompleteAnimator = new ShowHideAnimator(
                        new ShowHideAnimator.ShowHideTarget() {
                            @Override
                            public float getValue() {
                                return ((RelativeLayout.LayoutParams) autoCompleteView.getLayoutParams()).width;
                            }

                            @Override
                            public void setValue(float value) {
                                RelativeLayout.LayoutParams params =
                                        ((RelativeLayout.LayoutParams) autoCompleteView.getLayoutParams());
                                params.width = (int) value;
                                autoCompleteView.setLayoutParams(params);
                            }

                            @Override
                            public Class getLogTag() {
                                return SuggestiveSearchBarView.class;
                            }
                        },
                        autoCompleteView.getWidth(),
                        0);
                // An expandSuggestions call made before layout opens the panel now; otherwise the
                // panel starts collapsed with no animation.
                if (pendingExpand) {
                    pendingExpand = false;
                    autoCompleteAnimator.show();
                } else {
                    autoCompleteAnimator.hideImmediately();
                }
            }
        });
        // Fades the dim background between opacity 1 and 0.
        alphaAnimator = new ShowHideAnimator(
                new ShowHideAnimator.ShowHideTarget() {
                    @Override
                    public float getValue() {
                        return darkBackground.getAlpha();
                    }

                    @Override
                    public void setValue(float value) {
                        darkBackground.setAlpha(value);
                    }

                    @Override
                    public Class getLogTag() {
                        return SuggestiveSearchBarView.class;
                    }
                },
                1f, 0f);
        searchEntry = (EditText) findViewById(R.id.searchEntryText);
        searchEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean in) {
                // Gaining focus marks the search active, fades the background in, attaches the
                // watcher and pushes the current text, so suggestions match text already in the
                // field.
                if (in) {
                    LOG.logLine("HAS FOCUS");
                    darkBackground.setClickable(true);
                    alphaAnimator.show();
                    // The watcher is added on every focus gain and removed on every loss, which
                    // keeps at most one registration from this path.
                    searchEntry.addTextChangedListener(suggestionsController.getTextWatcher());
                    suggestionsController.onUserInput(searchEntry.getText().toString());
                } else {
                    LOG.logLine("LOST FOCUS");
                    searchEntry.removeTextChangedListener(
                            suggestionsController.getTextWatcher());
                }
            }
        });
        clearButton = findViewById(R.id.clearFieldButton);
        clearIcon = (AppCompatImageView) findViewById(R.id.clearFieldIcon);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.locationSearchButton:
                        LOG.logInfo("showing..");
                        autoCompleteAnimator.show();
                        break;
                    case R.id.clearFieldButton:
                        // With minimizing allowed and an empty query the panel collapses.
                        // Otherwise the text is cleared: an active search gets focus back, and an
                        // inactive one has its watcher detached, so the icon is refreshed here
                        // directly.
                        if (allowMinimize && searchEntry.getText().toString().isEmpty()) {
                            collapseSuggestions();
                            LOG.logInfo("hiding..");
                        } else {
                            searchEntry.setText("");
                            if (darkBackground.isClickable()) {
                                searchEntry.requestFocus();
                            } else {
                                updateClearButton();
                            }
                        }
                        break;
                    // Tapping the dimmed area closes the suggestions and removes the dimming.
                    case R.id.darkBackground:
                        hideAllSuggestions();
                        break;
                }
            }
        };
        clearButton.setOnClickListener(listener);
        locationButton.setOnClickListener(listener);
        darkBackground.setOnClickListener(listener);
        // setOnClickListener makes the background clickable, so this posted reset is what leaves
        // it transparent and not clickable. Since the clickable flag is read as the "search
        // active" state, it must start false.
        darkBackground.post(new Runnable() {
            @Override
            public void run() {
                darkBackground.setAlpha(0.0f);
                darkBackground.setClickable(false);
            }
        });
    }

    /**
     * Wires the presenter to the saved-places database, the suggestion scroll view and the inner
     * listener.
     */
    private void initSuggestions() {
        suggestionsController = new SuggestiveSearchPresenter(
                new AlarmsDbHelper(getContext()),
                findViewById(R.id.suggestiveScrollView),
                new SearchListener());
    }

    public void setOnLocationSelected(OnLocationSelectedListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * The icon is refreshed at once so the new mode shows immediately.
     */
    public void setAllowSuggestiveToBeMinimized(boolean allowed) {
        allowMinimize = allowed;
        updateClearButton();
    }

    /**
     * With minimizing allowed, an empty field shows a back arrow and a non-empty one a close icon.
     * Without it, the close icon shows only while there is text.
     */
    private void updateClearButton() {
        if (allowMinimize) {
            clearIcon.setImageResource(
                    searchEntry.getText().toString().isEmpty() ?
                            R.drawable.ic_outline_arrow_back_24px : R.drawable.ic_outline_close_24px);
            clearIcon.setVisibility(VISIBLE);
        } else {
            clearIcon.setImageResource(R.drawable.ic_outline_close_24px);
            clearIcon.setVisibility(searchEntry.getText().toString().isEmpty() ?
                    GONE : VISIBLE);
        }
    }

    public void requestSearchFocus() {
        searchEntry.requestFocus();
    }

    public void setText(String text) {
        searchEntry.setText(text);
    }

    /**
     * Marks the search inactive and fades the dimming out, leaving focus and panel width as they
     * are.
     */
    private void resetSearchState() {
        darkBackground.setClickable(false);
        alphaAnimator.hide();
    }

    public boolean isQueryEmpty() {
        return searchEntry.getText().toString().isEmpty();
    }

    /**
     * Returns true only while the search is active, so the caller consumes the back press.
     * Clearing focus triggers the focus listener, which detaches the text watcher.
     */
    public boolean handleBack() {
        boolean searchFocused = darkBackground.isClickable();
        if (!searchFocused) {
            return false;
        }
        searchEntry.clearFocus();
        hideAllSuggestions();
        return true;
    }

    public void loadSavedPlaces() {
        suggestionsController.loadDatabasePlaces();
    }


    public void cancelPendingSearch() {
        suggestionsController.cancelPendingSearch();
    }


    public void collapseSuggestions() {
        collapseSuggestions(null);
    }

    /**
     * Clears any pending expand so a later layout does not reopen the panel. If the animator is
     * not ready yet, the method returns early and then is not run.
     */
    public void collapseSuggestions(OnceRunnable then) {
        pendingExpand = false;
        if (autoCompleteAnimator == null) {
            return;
        }
        autoCompleteAnimator.hideThen(then);
        hideAllSuggestions();
    }

    private void hideAllSuggestions() {
        suggestionsController.hideSuggestions();
        resetSearchState();
    }


    /**
     * Before layout the request is only stored; the posted runnable in inflateLayout shows the
     * panel later.
     */
    public void expandSuggestions() {
        pendingExpand = true;
        if (autoCompleteAnimator == null) {
            return;
        }
        autoCompleteAnimator.show();
    }

    @Override
    protected int[] getStyleableAttribute() {
        return AppStyleables.ViewStyleables.SuggestiveSearchBarView;
    }

    /**
     * Index 0 of the styleable array is read as a dimension and becomes the main panel's top
     * margin, defaulting to 0.
     */
    @Override
    protected void applyAttributes(TypedArray attributes) {
        int topMargin = attributes.getDimensionPixelSize(0, 0);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) mainPanel.getLayoutParams();
        layoutParams.topMargin = topMargin;
        mainPanel.setLayoutParams(layoutParams);
    }


    /**
     * On ACTION_DOWN outside the focused EditText's visible rectangle, the field loses focus and
     * the soft keyboard is hidden. The context must be an AppCompatActivity or the cast throws.
     */
    public void dismissKeyboardOnTouch(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = ((AppCompatActivity) getContext()).getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * This is where initSuggestions runs, so the view gets its presenter only when looked up
     * through here.
     */
    public static SuggestiveSearchBarView findInActivity(int viewId, Activity activity) {
        SuggestiveSearchBarView view = (SuggestiveSearchBarView) activity.findViewById(viewId);
        view.initSuggestions();
        return view;
    }

    private final class SearchListener implements SuggestiveSearchPresenter.SearchCallback {
        @Override
        public void onSearchStarted() {
            // nothing to do
        }

        /**
         * The state is reset and the watcher detached before the subtitle is written, so the new
         * text is not sent to the presenter as a fresh query. A missing listener throws only after
         * the field has been updated.
         */
        @Override
        public void onLocationSelected(LocatedSuggestion location) {
            resetSearchState();
            searchEntry.removeTextChangedListener(suggestionsController.getTextWatcher());
            searchEntry.clearFocus();
            searchEntry.setText(location.getSubtitle());
            updateClearButton();
            if (locationListener == null) {
                throw new IllegalStateException();
            }
            locationListener.onLocationSelected(location);
        }

        @Override
        public void onSearchCleared() {
            updateClearButton();
        }

        /**
         * Lets the presenter read the field's current text.
         */
        @Override
        public String currentInput() {
            return searchEntry.getText().toString();
        }

        /**
         * Replaces the text and moves the cursor to its end.
         */
        @Override
        public void onInputCleaned(String input) {
            searchEntry.setText(input);
            searchEntry.setSelection(input.length());
        }
    }
}
