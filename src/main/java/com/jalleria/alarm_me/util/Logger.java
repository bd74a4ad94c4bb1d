/*
 * Wraps Timber logging, Crashlytics reports and, only while DebugToaster reports debug enabled, an
 * SLF4J logger behind one instance per class. Each message gets a prefix of the class's simple
 * name in square brackets, right-aligned to 25 characters. Plain messages go through logError with
 * no throwable. Throwables are sent to Timber and Crashlytics and, in debug, rethrown wrapped in a
 * RuntimeException, so a logThrowable call in debug does not return normally.
 */
package com.jalleria.alarm_me.util;

import android.content.Context;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.debug.DebugToaster;

import org.slf4j.LoggerFactory;

import timber.log.Timber;

public class Logger {

	private final org.slf4j.Logger delegate;
	private final String tag;
	private final String prefix;

	public Logger(Class clazz) {
		if (DebugToaster.isDebugEnabled()) {
			this.delegate = LoggerFactory.getLogger(clazz);
		} else {
			// Left null outside debug; each of its four uses below is guarded by the same debug
			// check.
			this.delegate = null;
		}
		if (clazz.equals(BillingService.class)) {
			this.tag = "BS";
		} else {
			this.tag = clazz.getSimpleName();
		}
		// For example, the tag Logger becomes [Logger] padded with leading spaces to 25
		// characters.
		this.prefix = String.format("%1$25s", Brackets.wrapSquareBrackets(tag));
	}

	public void logLine(String line) {
		logPlain("                         " + line);
	}

	public void logBlock(String block) {
		for (int i = 0; i < 3; i++) {
			logPlain(" ");
		}
		logPlain("                         " + block);
		for (int i = 0; i < 3; i++) {
			logPlain(" ");
		}
	}

	public void logPlain(String message) {
		logError(message, null);
	}

	public void logThrowable(Throwable throwable) {
		logError(null, throwable);
	}

	public void logCrash(String message) {
		String formatted = formatMessage(message);
		// Outside debug the text goes to Crashlytics; in debug it is only logged locally, marked
		// as a report.
		if (DebugToaster.isNotDebug()) {
			Crashlytics.log(formatted);
		} else {
			logPlain(Brackets.wrapSquareBrackets("Reporting log") + " " + formatted);
		}
	}

	public void logException(Exception e) {
		// A null exception still produces a report, with placeholder text.
		logCrash(e != null ? "EXCEPTION: " + e.getMessage() : "NULL EXCEPTION PASSED!?");
	}

	public void logError(String message, Throwable throwable) {
		String formatted = formatMessage(message);
		if (throwable == null) {
			Timber.d(formatted);
			if (DebugToaster.isDebugEnabled()) {
				delegate.debug(message);
			}
		} else {
			Timber.e(throwable, formatted);
			// Sends the throwable's message through logCrash before reporting the throwable itself
			// to Crashlytics.
			logCrash(throwable.getMessage());
			Crashlytics.logException(throwable);
			if (DebugToaster.isDebugEnabled()) {
				delegate.error(message, throwable);
				throw new RuntimeException(throwable);
			}
		}
	}

	public void logToCrashlytics(String message) {
		if (message != null) {
			logPlain(message);
			Crashlytics.log(message);
		}
	}

	public void logForClass(Class clazz, String message) {
		if (clazz == null) {
			logInfo(message);
		} else {
			logInfo(clazz.getSimpleName() + " - " + message);
		}
	}

	public void logInfo(String message) {
		String formatted = formatMessage(message);
		if (DebugToaster.isDebugEnabled()) {
			delegate.info(formatted);
		}
		Timber.i(formatted);
	}

	public void logWarning(String message) {
		String formatted = formatMessage(message);
		if (DebugToaster.isDebugEnabled()) {
			delegate.warn(formatted);
		}
		Timber.w(formatted);
	}

	public void reportToListener(DialogHost dialogHost, String message) {
		dialogHost.showError(message, MessageTypes.Severity.ERROR);
	}

	public void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	private String formatMessage(String message) {
		return prefix + " > " + message;
	}

}
