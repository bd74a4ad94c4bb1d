/*
 * Wraps a TextView created in code to show a status string. It starts as "---" in medium
 * sans-serif at size 15 and is cut off with an ellipsis after five lines. showText replaces the
 * text and switches its color to alarm_white.
 */
package com.jalleria.alarm_me.activities.alarmactivity.section.item;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalleria.alarm_me.R;

public class StatusTextView implements HasView<String> {

  private final TextView label;

  public StatusTextView(Context c) {
    label = new TextView(c);
    label.setTextSize(15);
    label.setMaxLines(5);
    label.setEllipsize(TextUtils.TruncateAt.END);
    label.setText("---");
    label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
  }

  @Override
  public View getView() {
    return label;
  }

  public void showText(String text) {
    // The color is set on every call; until the first call, the placeholder uses the TextView's
    // default color.
    label.setTextColor(ContextCompat.getColor(label.getContext(), R.color.alarm_white));
    label.setText(text);
  }
}
