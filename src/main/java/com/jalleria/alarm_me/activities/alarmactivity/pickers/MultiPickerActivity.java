/*
 * Reuses the choice-list layout as a two-item menu: the list is hidden and the edit-alarm and
 * settings entries are shown. One shared listener sorts clicks by view id. Each menu entry returns
 * RESULT_OK with an intent whose action is EDIT_ALARM_ACTION or SETTINGS_ACTION, while a tap on
 * the background just finishes and leaves the result unset.
 */
package com.jalleria.alarm_me.activities.alarmactivity.pickers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.AlarmListActivity;

public class MultiPickerActivity extends AppCompatActivity{
	private LinearLayout editAlarmMenu;
	private LinearLayout settingsMenu;
	private TextView titleText;
	private RelativeLayout backgroundLayout;
	private ListView choiceListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.choices_layout_activity);

	    choiceListView = (ListView) findViewById(R.id.choiceList);
	    choiceListView.setVisibility(View.GONE);

	    titleText = (TextView) findViewById(R.id.titleChoice);
	    editAlarmMenu = (LinearLayout) findViewById(R.id.editAlarmMenu);
	    settingsMenu = (LinearLayout) findViewById(R.id.settingsTextMenu);

	    editAlarmMenu.setVisibility(View.VISIBLE);
	    settingsMenu.setVisibility(View.VISIBLE);

	    titleText.setText("Menu choices");
		// The listener field is initialized when the instance is constructed, before onCreate
		// runs, so it is not null here.
		editAlarmMenu.setOnClickListener(menuClickListener);
		settingsMenu.setOnClickListener(menuClickListener);

		backgroundLayout = (RelativeLayout) findViewById(R.id.activity_choice_list_bg);
		backgroundLayout.setOnClickListener(menuClickListener);

    }

	private final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only these three views are registered with this listener. The caller can tell the
			// two menu results apart only by the intent's action, since neither intent carries
			// extras.
			switch (view.getId()){
				case R.id.activity_choice_list_bg:
					finish();
					break;
				case R.id.editAlarmMenu:
					final Intent mainBackReturn = new Intent(MultiPickerActivity.this, AlarmListActivity.class);
					mainBackReturn.setAction("EDIT_ALARM_ACTION");
					setResult(RESULT_OK, mainBackReturn);
					finish();
					break;

				case R.id.settingsTextMenu:
					final Intent intent = new Intent(MultiPickerActivity.this, AlarmListActivity.class);
					intent.setAction("SETTINGS_ACTION");
					setResult(RESULT_OK, intent);
					finish();
					break;
			}
		}
	};
}
