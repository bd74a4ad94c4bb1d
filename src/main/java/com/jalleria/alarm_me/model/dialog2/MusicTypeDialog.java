/*
 * Shows a chooser of ringtone sources and reports the tapped one through a ResultCallback. Each
 * MusicType constant carries the id of its view. setupDialog attaches this dialog to every such
 * view, and onClick closes the dialog and matches the tapped view's id back to a constant.
 */
package com.jalleria.alarm_me.model.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.tips.callbacks.ResultCallback;

public class MusicTypeDialog extends DesignBaseDialog<Void> implements View.OnClickListener {
    private final ResultCallback<MusicType> listener;

    public MusicTypeDialog(Context context, ResultCallback<MusicType> listener) {
        super(context, R.layout.music_type_chooser_layout);
        this.listener = listener;
    }

    @Override void setupDialog(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
        for (MusicType type : MusicType.values()) {
            dialog.findViewById(type.viewId)
                    .setOnClickListener(this);
        }
    }

    @Override public void onClick(View view) {
        dismiss();

        for (MusicType type : MusicType.values()) {
            if (type.viewId == view.getId()) {
                listener.accept(type);
                return;
            }
        }

        // unknown button
        listener.accept(null);
    }

    public enum MusicType {
        ALARM_ME_RINGTONE(R.id.alarmMeRingtone), DEFAULT_RINGTONE(R.id.defaultRingtone), MUSIC_LIBRARY(R.id.song_music_libary);

        /**
         * Layout id of the view that selects this type, used both to wire clicks and to map a
         * click back to the type.
         */
        private final int viewId;

        MusicType(int viewId) {
            this.viewId = viewId;
        }
    }

}
