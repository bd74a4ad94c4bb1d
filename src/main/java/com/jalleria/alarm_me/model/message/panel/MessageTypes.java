/*
 * Severity chooses the panel colour; ContentType chooses which panel text getText returns.
 */
package com.jalleria.alarm_me.model.message.panel;

public interface MessageTypes {

  enum Severity {
    INFO,
    WARNING,
    ERROR
  }

  enum ContentType {
    Multiple,
    Single
  }

}
