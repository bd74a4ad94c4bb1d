/*
 * Wraps a DistanceChooserView with a title and done and back buttons. Its Listener extends the
 * chooser's listener, so setListner hands the same object to the inner chooser. Distance changes
 * therefore come straight from the chooser, while done and back come from this view's click
 * handler. The title text is read from the first entry of the view's styleable attributes.
 */
package com.jalleria.alarm_me.model.custom_view.custom_coordinator_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalleria.alarm_me.AppStyleables;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.Distance;

public class DistanceChooserWithButtonView extends StyleableCoordinatorView {
    private DistanceChooserView distanceChooser;
    private Listener listener;

    public DistanceChooserWithButtonView(Context context) {
        super(context);
    }

    public DistanceChooserWithButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DistanceChooserWithButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Relies on inflateLayout having run, since it forwards to the inner chooser field set there.
     */
    public void setListner(Listener listener) {
        this.listener = listener;
        distanceChooser.setListener(listener);
    }

    @Override
    protected void inflateLayout(LayoutInflater layoutInflater) {
        layoutInflater.inflate(R.layout.distance_chooser_with_button_view, this);

        distanceChooser = (DistanceChooserView) findViewById(R.id.distanceChooserView);
        final ButtonClickHandler buttonClickHandler = new ButtonClickHandler();

        findViewById(R.id.done).setOnClickListener(buttonClickHandler);
        findViewById(R.id.back).setOnClickListener(buttonClickHandler);
    }

    /**
     * Forwards unchanged; the inner chooser selects the builder's unit and value.
     */
    public void setDistanceItem(@Nullable Distance.DistanceBuilder distance) {
        distanceChooser.setDistanceItem(distance);
    }

    @Override
    protected int[] getStyleableAttribute() {
        // Pairs with applyAttributes, which reads index 0 of this attribute set as the title.
        return AppStyleables.ViewStyleables.DistanceChooserWithButtonView;
    }

    @Override
    protected void applyAttributes(@Nullable TypedArray newAttrs) {
        ((TextView) findViewById(R.id.title)).setText(newAttrs.getString(0));
    }

    /**
     * Shared by both buttons and dispatching on view id; clicks go to the listener from
     * setListner, and other ids are ignored.
     */
    private class ButtonClickHandler implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    listener.onBack();
                    break;
                case R.id.done:
                    listener.onDone();
                    break;
            }
        }
    }

    public interface Listener extends DistanceChooserView.Listener {
        void onDone();

        void onBack();
    }
}
