/*
 * Offers each MessagePreset as a choice in a 250 dp wide panel and returns the picked preset to
 * the caller. Choices follow MessagePreset.values() order and show each preset's own label through
 * an anonymous ChoiceAdapter. A tap puts the preset itself in the result under
 * PASSED_MESSAGE_TYPE12354446 with RESULT_OK and finishes. A tap on the background finishes
 * without setting a result.
 */
package com.jalleria.alarm_me.activities.alarmactivity.pickers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.adapters.ChoiceAdapter;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmEditActivity;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.model.Choice;
import com.jalleria.alarm_me.model.alarm_message.MessagePreset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageTypeActivity extends AppCompatActivity {

	private static final Logger LOG = new Logger(MessageTypeActivity.class);

	private TextView titleText;
	private LinearLayout listContainer;
	private ChoiceAdapter<MessagePreset> messageTypeAdapter;
	private List<Choice<MessagePreset>> choices;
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

		final ViewGroup.LayoutParams params = listContainer.getLayoutParams();
		// 250 dp converted to pixels for the current display density; on a screen of density 2.0
		// this gives 500 px.
		params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
		listContainer.setLayoutParams(params);

		titleText.setText(R.string.message_type_title);

		// The adapter field is null in every new instance, so the choices and adapter are rebuilt
		// on each onCreate. The click listener reads the same choices list the adapter shows, so
		// positions line up.
		if (messageTypeAdapter == null) {
			choices = new ArrayList<>();
			final MessagePreset[] types = MessagePreset.values();

			for (int i = 0; i < types.length; i++) {
				// Each choice carries its message type, sent back as the extra, and no icon.
				choices.add(new Choice<>(types[i], null));
			}

			messageTypeAdapter = new ChoiceAdapter<MessagePreset>(this, choices) {
				@Override
				public String getLabel(MessagePreset t) {
					// Labels come from the preset using the base context, so the text follows the
					// app's current resources.
					return t.getLabel(MessageTypeActivity.this.getBaseContext());
				}
			};
		}

		choiceListView.setAdapter(messageTypeAdapter);

		backgroundLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		choiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

				LOG.logLine("Got message type:" + choices.get(position));
				final Intent intent = new Intent(MessageTypeActivity.this, AlarmEditActivity.class);
				// An enum is Serializable, so the preset goes in as a Serializable extra and is
				// read back with getSerializableExtra.
				intent.putExtra("PASSED_MESSAGE_TYPE12354446", choices.get(position).getValue());
				setResult(RESULT_OK, intent);
				finish();
				// The transition is set right after finish here, and again by onPause as the
				// activity goes away.
				overridePendingTransition(R.animator.fadein, R.animator.fadeout);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.animator.fadein, R.animator.fadeout);
	}
}
