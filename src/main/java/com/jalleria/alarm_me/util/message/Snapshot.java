package com.jalleria.alarm_me.util.message;

import java.io.Serializable;

/**
 * Serializable marker interface
 */
public interface Snapshot extends Serializable {
}
