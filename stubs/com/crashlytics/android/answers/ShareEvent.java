// Stand-in for the Answers share event (Fabric).
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent {

    public ShareEvent() {
        super("Share");
    }

    public ShareEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }
}
