/*
 * Shows a chooser of map styles and reports the tapped one through a ResultCallback. A static
 * table maps each option's view id to its MapStyle. setupDialog attaches this dialog as click
 * listener to every id in the table, and onClick closes the dialog before passing on the style
 * looked up from the tapped view's id.
 */
package com.jalleria.alarm_me.model.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.SparseList;
import com.jalleria.alarm_me.model.tips.callbacks.ResultCallback;
import com.jalleria.alarm_me.geo.MapStyle;

public class MapTypeDialog extends DesignBaseDialog<Void> implements View.OnClickListener {
    /**
     * Shared by every instance; each constructor call puts the same five entries again.
     */
    private static final SparseList<MapStyle> styleIdMap = new SparseList<>();

    private final ResultCallback<MapStyle> listener;

    public MapTypeDialog(Context context, ResultCallback<MapStyle> listener) {
        super(context, R.layout.map_type_chooser);
        styleIdMap.put(R.id.defaultStyle, MapStyle.DEFAULT);
        styleIdMap.put(R.id.hybridStyle, MapStyle.HYBRID);
        styleIdMap.put(R.id.nightStyle, MapStyle.NIGHT);
        styleIdMap.put(R.id.retroStyle, MapStyle.RETRO);
        styleIdMap.put(R.id.midnightStyle, MapStyle.MIDNIGHT);
        this.listener = listener;
    }

    @Override public void onClick(View view) {
        dismiss();
        listener.accept(styleIdMap.get(view.getId()));
    }

    @Override void setupDialog(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
        for (Integer x : styleIdMap.keys()) {
            dialog.findViewById(x).setOnClickListener(this);
        }
    }
}
