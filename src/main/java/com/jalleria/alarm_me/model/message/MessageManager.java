/*
 * Creates one MessagePanel for each single message or titled list, skips a request whose text
 * matches a panel still in the list, and adds each new panel's view to the container. The panels
 * list is shared state: each panel reads it through getPanels to decide when to hide, and removes
 * itself from it and from the container when its hide animation ends. Panels also inflate their
 * layouts through getInflater, so the inflater passed in here is used for every message added
 * later.
 */
package com.jalleria.alarm_me.model.message;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.message.panel.MessagePanel;
import com.jalleria.alarm_me.model.message.panel.MessageTypes.ContentType;
import com.jalleria.alarm_me.model.message.panel.MessageTypes.Severity;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MessageManager {
  private static final Logger logger = new Logger(MessageManager.class);

  /**
   * Panels that are showing or waiting to hide; a panel leaves this list as soon as its hide is
   * called.
   */
  private final ArrayList<MessagePanel> panels = new ArrayList<MessagePanel>();
  private final ViewGroup container;
  private final LayoutInflater inflater;

  /**
   * Allows adding views to the panel and showing.
   */
  public MessageManager(LayoutInflater inflater, ViewGroup container) {

    this.container = container;
    this.inflater = inflater;

  }

  public void addMessage(String message, Severity severity, int secDuration, ViewDialogHost.DialogAction actoin) {

    logger.logLine("Attempting to createWithValidation a new message! with msg: " + Brackets.wrapSquareBrackets(message));

    // The duplicate check uses exact text, so "Saved" is skipped while a listed panel shows
    // "Saved", but "saved" is still added.
    for (MessagePanel panel : panels) {

      if (panel.getText(ContentType.Single).equals(message)) {
        logger.logLine(Brackets.wrapSquareBrackets(message) + " already in the list that is showing. Not adding. ");
        return;
      }

    }

    MessagePanel panel = new MessagePanel(this);
    panel.showMessage(message, severity);

    if (actoin != null) {
      logger.logLine("action passed, setting up button");
      panel.setAction(actoin);
    }


    // The timer callback runs later on the same thread, so by the time it checks the manager's
    // list this panel has already been added to it below.
    panel.showFor(secDuration);

    panels.add(panel);
    container.addView(panel.getView());

  }

  public void addMessageList(String header, List<String> messages, Severity severity, int durationSec, ViewDialogHost.DialogAction action) {

    logger.logLine("Attempting to createWithValidation a new message list! with header msg: " + Brackets.wrapSquareBrackets(header));

    for (MessagePanel panel : panels) {

      // Compares against each listed panel's list title, so a list is skipped only while a panel
      // with the same header is still listed.
      if (panel.getText(ContentType.Multiple).equals(header)) {
        logger.logLine(Brackets.wrapSquareBrackets(header) + " already in the list that is showing. Not adding. ");
        return;
      }

    }

    MessagePanel panel = new MessagePanel(this);
    panel.showMessageList(header, messages, severity);

    if (action != null) {
      logger.logLine("action passed, setting up button");
      panel.setAction(action);
    }

    panel.showFor(durationSec);

    panels.add(panel);
    container.addView(panel.getView());
  }

  public ArrayList<MessagePanel> getPanels() {
    return panels;
  }

  public ViewGroup getContainer() {
    return container;
  }

  public LayoutInflater getInflater() {
    return inflater;
  }


}
