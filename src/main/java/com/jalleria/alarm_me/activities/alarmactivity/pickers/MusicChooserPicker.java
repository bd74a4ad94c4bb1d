/*
 * Shows a small list from which the user picks where an alarm's ringtone should come from.
 * onCreate builds one row per ChooserType constant and sizes the list to fit its rows. It then
 * positions the list's container near the bottom of the screen. Tapping a row returns RESULT_OK
 * with the constant's name in the "MEDIA_CHOOSER_TYPE" extra and closes the screen. Tapping the
 * background closes it without setting a result.
 */
package com.jalleria.alarm_me.activities.alarmactivity.pickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.adapters.ChoiceAdapter;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmEditActivity;
import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PhoneFormatter;
import com.jalleria.alarm_me.util.interfaces.LabelProvider;
import com.jalleria.alarm_me.model.Choice;

import java.util.ArrayList;

public class MusicChooserPicker extends AppCompatActivity {
    private static final Logger log = new Logger(MusicChooserPicker.class);
    private ListView choiceListView;
    private RelativeLayout backgroundLayout;
    private TextView titleView;
    private LinearLayout listContainer;
    private ArrayList<Choice<ChooserType>> items;
    private ChoiceAdapter adapter;

    /**
     * Makes the list tall enough to show every row without scrolling. It measures each row, adds
     * up the heights, and adds one divider between each pair of rows. For example, 3 rows of 48px
     * with a 2px divider give 144 + 2*2 = 148px.
     */
    private static void fitListHeightToContent(ListView view) {
        ListAdapter listAdapter = view.getAdapter();
        // With no adapter there is nothing to measure, so the layout is left unchanged.
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, view);
            // A spec of 0 is MeasureSpec.UNSPECIFIED, so each row reports its natural height
            // instead of a height limited by the parent.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = totalHeight + (view.getDividerHeight() * (listAdapter.getCount() - 1));
        view.setLayoutParams(params);
        view.requestLayout();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choices_layout_activity);
        choiceListView = (ListView) findViewById(R.id.choiceList);
        backgroundLayout = (RelativeLayout) findViewById(R.id.activity_choice_list_bg);
        titleView = (TextView) findViewById(R.id.titleChoice);
        listContainer = (LinearLayout) findViewById(R.id.listViewChoice);

        // The container is 250dp wide and wraps its height. It is centred horizontally and
        // anchored to the bottom of the screen, 245dp up from the edge.
        final RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams((int) DimensionUtils.dpToPx(this, 250), RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        containerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        containerLayoutParams.bottomMargin = (int) DimensionUtils.dpToPx(this, 245);

        listContainer.setLayoutParams(containerLayoutParams);
        titleView.setText(R.string.choose_ringtone_with);

        // Adapter
        if (adapter == null) {
            // Rows follow ChooserType.values() declaration order, so position i in the list is the
            // i-th constant. The click handler depends on this when it indexes items by position.
            items = new ArrayList<>();
            for (ChooserType chooserType : ChooserType.values()) {
                // Each choice carries its chooser type and no icon; the label comes from the enum
                // itself.
                items.add(new Choice<>(chooserType, null));
            }
            adapter = new ChoiceAdapter<ChooserType>(this, items) {
                @Override
                public String getLabel(ChooserType c) {
                    return c.getLabel(getContext());
                }
            };
        }

        choiceListView.setAdapter(adapter);
        // Must run after setAdapter, because the sizing reads the adapter's rows.
        fitListHeightToContent(choiceListView);

        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult leaves the caller with the Activity default,
                // RESULT_CANCELED.
                finish();
            }
        });

        choiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The enum's name() is sent, for example "MUSIC_LIBRARY", so the receiver can turn
                // it back into a constant with ChooserType.valueOf.
                String choice = items.get(position).getValue().name();
                log.logInfo("Choose Music Chooser type: " + PhoneFormatter.format(choice));
                Intent intent = new Intent(MusicChooserPicker.this, AlarmEditActivity.class).putExtra("MEDIA_CHOOSER_TYPE", choice);
                setResult(Activity.RESULT_OK, intent);
                finish();
                // Called right after finish() so the fade animations replace the default exit
                // transition.
                overridePendingTransition(R.animator.fadein, R.animator.fadeout);
            }
        });
    }

    /**
     * Each constant holds the string resource id of its label, and getLabel resolves it with the
     * given Context. The declaration order is also the order of the list rows.
     */
    public enum ChooserType implements LabelProvider {
        ALARM_ME_RINGTONE(R.string.alarm_me_ringtones),
        DEFAULT_RINGTONE(R.string.default_ringtones),
        MUSIC_LIBRARY(R.string.user_music_library);

        private final Integer labelResId;

        ChooserType(Integer labelResId) {
            this.labelResId = labelResId;
        }

        @Override public String getLabel(Context context) {
            // The id is a boxed Integer, so this check returns a null label instead of throwing
            // while unboxing a null id.
            if (labelResId == null) {
                return null;
            }
            return context.getString(labelResId);
        }
    }

}
