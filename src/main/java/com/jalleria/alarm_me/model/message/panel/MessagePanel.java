/*
 * Builds and animates one banner view that shows either a single line or a titled bullet list,
 * tinted by severity, with an optional action button and a close button. A panel is used in order:
 * construct it with a manager, fill it with showMessage or showMessageList, optionally call
 * setAction, then call showFor, which slides it in and schedules its hide. Hiding removes the
 * panel from the manager's list at once and, when the slide-out ends, removes its view from the
 * manager's container. The showing flag blocks a second showFor until the slide-out has finished.
 */
package com.jalleria.alarm_me.model.message.panel;

import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.message.MessageManager;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The message panel to show either a single message or multiple messages.
 */
public class MessagePanel implements MessageTypes {
  private static final Logger logger = new Logger(MessagePanel.class);

  /**
   * Bullet rows added by showMessageList, kept alongside the same views held in multiplePanel.
   */
  private final ArrayList<LinearLayout> multipleItemViews = new ArrayList<LinearLayout>();

  private final LinearLayout panelLayout;
  private final TextView singleText;
  private final AppCompatImageView infoIcon;
  private final LinearLayout actionPanel;
  private final LinearLayout actionButton;
  private final LinearLayout closeButton;
  private final TextView actionText;
  private final ViewGroup singlePanel;
  private final ViewGroup multiplePanel;
  private final TextView multiTitle;

  private final MessageManager manager;

  private TranslateAnimation showAnimation;
  private TranslateAnimation hideAnimation;
  private View.OnClickListener actionListener;

  /**
   * True from the slide-in until the hide animation ends; while true, showFor does nothing.
   */
  private boolean showing = false;

  private Severity severity;

  private boolean enabled;

  public MessagePanel(MessageManager manager) {

    // Inflated without a parent so the manager can attach it later; the explicit params give full
    // width and content height because no parent supplied them. The view stays hidden until
    // showFor.
    panelLayout = (LinearLayout) manager.getInflater().inflate(R.layout.warning_popup_message, null);
    panelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    panelLayout.setVisibility(View.GONE);

    singleText = (TextView) panelLayout.findViewById(R.id.warning_text_single_item);
    enabled = false;

    infoIcon = (AppCompatImageView) panelLayout.findViewById(R.id.warning_info_icon);

    actionPanel = (LinearLayout) panelLayout.findViewById(R.id.mainActionButtonPanel);
    // The action row stays hidden unless setAction receives an action with a label.
    actionPanel.setVisibility(View.GONE);

    actionButton = (LinearLayout) panelLayout.findViewById(R.id.actionButton);
    closeButton = (LinearLayout) panelLayout.findViewById(R.id.closeActionButton);
    actionText = (TextView) panelLayout.findViewById(R.id.actionButtonTextTopBar);

    singlePanel = (ViewGroup) panelLayout.findViewById(R.id.singleTopMessagePanel);
    multiplePanel = (ViewGroup) panelLayout.findViewById(R.id.multipleMessagesPanel);
    multiTitle = (TextView) panelLayout.findViewById(R.id.multipleMessageTitle);

    this.manager = manager;
    initAnimations();
  }

  private void initAnimations() {

    // Slides from one parent height above (y -1) to the resting place (y 0) over 600 ms;
    // fill-after keeps the end position once it finishes.
    showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f);
    showAnimation.setFillEnabled(true);
    showAnimation.setFillAfter(true);
    showAnimation.setDuration(600);

    // The reverse path, from the resting place to one parent height above, so the panel leaves
    // upward before it is set GONE.
    hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f);
    hideAnimation.setFillEnabled(true);
    hideAnimation.setFillAfter(true);
    hideAnimation.setDuration(600);
  }

  /**
   * Shows only one message and has the "single text" panel show while hiding the multi panel.
   */
  public void showMessage(String msg, Severity severity) {

    // Null and empty messages are only logged; the panel keeps its previous text, which is empty
    // for a new panel.
    if (msg == null || msg.isEmpty() || msg.equals("")) {
      logger.logThrowable(new IllegalArgumentException("Cannot have an empty message."));
      return;
    }

    showSinglePanel();
    // setSeverity calls equals on the severity, so it must not be null.
    setSeverity(severity);
    singleText.setText(msg);

  }

  private void showSinglePanel() {
    singlePanel.setVisibility(View.VISIBLE);
    multiplePanel.setVisibility(View.GONE);
  }

  /**
   * Sets up the Multiple Item Layout.
   *
   * @param title    The title of the list.
   * @param messages The msg list.
   */
  public void showMessageList(String title, List<String> messages, Severity severity) {

    // Both checks log and return before any view changes, so a rejected list leaves the panel as
    // it was.
    if (messages == null || messages.isEmpty()) {
      logger.logThrowable(new IllegalArgumentException("Cannot have an empty message list."));
      return;
    }

    if (title == null || title.isEmpty()) {
      logger.logThrowable(new IllegalArgumentException("Cannot have an empty header title"));
      return;
    }

    showMultiplePanel();
    setSeverity(severity);
    multiTitle.setText(title);

    // now for every msg, lets createWithValidation a view.
    for (String msg : messages) {

      // One inflated row per message, in list order; rows are appended, so calling this twice on
      // one panel shows both sets of rows.
      LinearLayout itemView = createItemView(msg);
      multiplePanel.addView(itemView);
      multipleItemViews.add(itemView);
    }


  }


  private LinearLayout createItemView(String msg) {

    // The row is inflated without a parent, so its layout params are set below to span the list
    // panel's width.
    LinearLayout layout = (LinearLayout) manager.getInflater().inflate(R.layout.multi_item_warning_popup_message, null);

    TextView bullet = (TextView) layout.findViewById(R.id.bulletPoint);

    TextView textView = (TextView) layout.findViewById(R.id.warning_text_multiple_item);
    textView.setText(msg);

    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    return layout;
  }

  public void setSeverity(Severity severity) {
    this.severity = severity;

    // INFO uses the info colour; WARNING and ERROR share the warning colour.
    if (severity.equals(Severity.INFO)) {
      panelLayout.setBackgroundColor(ContextCompat.getColor(panelLayout.getContext(), R.color.info_panel));
    } else if (severity.equals(Severity.ERROR) || severity.equals(Severity.WARNING)) {
      panelLayout.setBackgroundColor(ContextCompat.getColor(panelLayout.getContext(), R.color.warning_panel));
    }
  }

  private void showMultiplePanel() {
    multiplePanel.setVisibility(View.VISIBLE);
    singlePanel.setVisibility(View.GONE);
  }

  /**
   * Returns the contents of the Message Items
   */
  public String getText(ContentType type) {

    // A null type matches neither branch and returns null.
    if (type == ContentType.Multiple) {
      return multiTitle.getText().toString();
    } else if (type == ContentType.Single) {
      return singleText.getText().toString();
    }

    return null;
  }

  public View getView() {
    return panelLayout;
  }

  public void setAction(final ViewDialogHost.DialogAction action) {

    // A null or empty label rejects the whole action, leaving the action row hidden and the close
    // button without a listener.
    if (action == null || action.getLabel() == null || action.getLabel().isEmpty() || action.getLabel().equals("")) {
      logger.logThrowable(new IllegalArgumentException("can't have a null action/msg."));
      return;
    }

    actionListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        action.run();
      }
    };

    // The close button is wired only here, together with the action.
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hide();
      }
    });

    actionText.setText(action.getLabel());

    actionPanel.setVisibility(View.VISIBLE);
    actionButton.setOnClickListener(actionListener);

  }

  /**
   * Slides the panel in if it is not already visible, then schedules a hide check after
   * secondsDuration seconds, or 3.5 s when the value is zero or negative; for 5 the check runs
   * after 5000 ms.
   */
  public void showFor(final int secondsDuration) {
    if (showing) {
      logger.logLine("NOT showing since status is still SHOWING");
      return;
    }

    if (!(panelLayout.getVisibility() == View.VISIBLE)) {
      panelLayout.setVisibility(View.VISIBLE);

      panelLayout.startAnimation(showAnimation);
      panelLayout.setClickable(true);
      showing = true;
    }

    // then after some time, its going to go away.
    logger.logLine("Showing top message for " + secondsDuration + "s");
    // new Handler() binds to the calling thread's Looper, so showFor must run on a thread that has
    // one, normally the UI thread, where the callbacks then run.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {

        // A panel that was closed early or already hidden is no longer listed and needs nothing
        // more.
        if (!manager.getPanels().contains(MessagePanel.this)) {
          logger.logLine("no need to hide, already been removed");
          return;
        }

        // Only the newest panel, the last in the list, hides at the first check; with panels [A,
        // B], A is at index 0, giving 0 + 1 = 1, not 2, so A waits a second delay of the same
        // length, or 3 s when the duration is zero or less.
        if ((manager.getPanels().indexOf(MessagePanel.this) + 1) == manager.getPanels().size()) {
          logger.logLine("last message so lets hide.");
          hide();
        } else {
          logger.logLine("else");
          // otherwise, hide it after another delay.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              hide();
            }
          }, secondsDuration > 0 ? (secondsDuration * 1000) : 3000);
        }
      }
    }, secondsDuration > 0 ? (secondsDuration * 1000) : 3500);
  }


  /**
   * Returns early while the view is GONE, that is before showFor or after a slide-out; otherwise
   * the panel leaves the manager's list at once, so timer checks treat it as gone, and its view is
   * removed when the animation ends.
   */
  public void hide() {

    logger.logLine("hiding message..");
    if (panelLayout == null || panelLayout.getVisibility() == View.GONE) {
      return;
    }

    manager.getPanels().remove(this);
    startHideAnimation();
  }

  private void startHideAnimation() {

    // The listener is set on each hide and cleared when it fires, so the end-of-hide cleanup runs
    // once per hide.
    hideAnimation.setAnimationListener(hideListener);
    panelLayout.startAnimation(hideAnimation);
  }

  private Animation.AnimationListener hideListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
      hideAnimation.setAnimationListener(null);
      // The view becomes GONE only after the slide-out has played, and GONE is the state that hide
      // and showFor check for.
      panelLayout.setVisibility(View.GONE);
      panelLayout.setClickable(false);

      logger.logLine("panel holding count BEFORE: " + Brackets.wrapSquareBrackets(manager.getPanels().size() + ""));

      // Repeats the removal done in hide; List.remove on an absent item only returns false.
      manager.getPanels().remove(MessagePanel.this);
      manager.getContainer().removeView(MessagePanel.this.getView());

      logger.logLine("removing panel: " + Brackets.wrapSquareBrackets(MessagePanel.this.toString()));

      logger.logLine("panel holding count AFTER: " + Brackets.wrapSquareBrackets(manager.getPanels().size() + ""));

      // Cleared last, so showFor on this panel is allowed again after this point.
      showing = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

  };
}
