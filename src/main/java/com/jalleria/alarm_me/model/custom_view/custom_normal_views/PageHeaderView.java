/*
 * Shows a header title with a cancel button and forwards cancel taps to an optional
 * CancelListener. The base constructor inflates the layout and wires the click handler, and for
 * XML use it applies the header text from the styleable attributes.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalleria.alarm_me.AppStyleables;
import com.jalleria.alarm_me.R;

public class PageHeaderView extends BaseCustomView {

    private TextView headerText;
    private CancelListener listener;

    public PageHeaderView(Context context) {
        super(context);
    }

    public PageHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout(LayoutInflater inflater) {
        inflater.inflate(R.layout.page_header_view_layout, this);
        headerText = (TextView) findViewById(R.id.header);
        CancelClickListener cancelClickListener = new CancelClickListener();
        findViewById(R.id.main_cancel_button).setOnClickListener(cancelClickListener);
    }

    @Override
    protected int[] getStyleableAttribute() {
        return AppStyleables.ViewStyleables.PageHeaderView;
    }

    @Override
    protected void applyAttributes(TypedArray typedArray) {
        // Index 0 is the first entry of the PageHeaderView styleable array; an absent attribute
        // gives null, which the TextView shows as empty text.
        setHeader(typedArray.getString(0));
    }

    public void setHeader(String header) {
        headerText.setText(header);
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public void setListner(CancelListener listener) {
        this.listener = listener;
    }

    public interface CancelListener {
        void onCancel();
    }

    private class CancelClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.main_cancel_button:
                    // Taps before setListner is called, or after null is passed to it, are
                    // ignored.
                    if (listener != null)
                        listener.onCancel();
                    break;
            }
        }
    }
}
