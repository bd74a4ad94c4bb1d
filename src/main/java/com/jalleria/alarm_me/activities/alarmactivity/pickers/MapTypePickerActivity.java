/*
 * Shows the map styles as a one-tap list in a 250 dp wide panel and returns the chosen style's
 * display name to the caller. Choices are built from MapStyle.values() in enum order, so a list
 * position maps straight to a choice. Picking one sets RESULT_OK with the PASSED_MAP_TYPE extra
 * and finishes. A tap on the background finishes without setting a result.
 */
package com.jalleria.alarm_me.activities.alarmactivity.pickers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.adapters.MapTypeAdapter;
import com.jalleria.alarm_me.activities.SettingsActivity;
import com.jalleria.alarm_me.geo.MapStyle;
import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.model.Choice;

import java.util.ArrayList;

public class MapTypePickerActivity extends AppCompatActivity {

	private static final Logger LOG = new Logger(MapTypePickerActivity.class);

	private TextView titleText;
	private LinearLayout listContainer;
	private MapTypeAdapter mapTypeAdapter;
	private ArrayList<Choice<String>> choices;
	private RelativeLayout backgroundLayout;
	private ListView choiceListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choices_layout_activity);

		choiceListView = (ListView) findViewById(R.id.choiceList);
		backgroundLayout = (RelativeLayout) findViewById(R.id.activity_choice_list_bg);
		titleText = (TextView) findViewById(R.id.titleChoice);
		listContainer = (LinearLayout) findViewById(R.id.listViewChoice);

		// The width is converted from dp, so the panel keeps the same physical size on screens of
		// different density.
		final ViewGroup.LayoutParams params = listContainer.getLayoutParams();
		params.width = (int) DimensionUtils.dpToPx(this, 250);
		listContainer.setLayoutParams(params);

		titleText.setText("Map Style Type");

		// The adapter field is null in each new instance, so the choices and adapter are rebuilt
		// every time onCreate runs.
		if (mapTypeAdapter == null) {
			choices = new ArrayList<>();
			for (int i = 0; i < MapStyle.values().length; i++) {
				// Each choice carries the style's display name, sent back as the "PASSED_MAP_TYPE"
				// extra, and no icon.
				choices.add(new Choice<>(MapStyle.values()[i].getDisplayName(this), null));
			}

			mapTypeAdapter = new MapTypeAdapter(this, choices);
		}

		choiceListView.setAdapter(mapTypeAdapter);

		backgroundLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		choiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

				LOG.logLine("Got units from distanceActi:" + choices.get(position));
				// The value is the display name made with this activity's context, so it is the
				// text shown in the list rather than the enum constant.
				final String mapType = choices.get(position).getValue();
				final Intent intent = new Intent(MapTypePickerActivity.this, SettingsActivity.class);
				intent.putExtra("PASSED_MAP_TYPE", mapType);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * The fade is applied whenever the activity pauses, which includes each way it closes: item
	 * tap, background tap or back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.animator.fadein, R.animator.fadeout);
	}
}
