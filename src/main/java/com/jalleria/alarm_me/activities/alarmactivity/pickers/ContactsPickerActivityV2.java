/*
 * Lets the user pick phone contacts and returns them to the calling screen as a result. The loader
 * framework queries the phone-number rows sorted by display name. onLoadFinished then walks the
 * cursor on a background task, drops exact name-and-number duplicates, marks entries matching the
 * already-selected list from the intent, and hands them to the adapter. Typing in the search box
 * schedules a delayed filter over the adapter's full list, and taps toggle selection through the
 * adapter and refresh the summary line. Confirming needs at least one selection and sends the list
 * back under PASSED_CHOSEN_CONTACTS.
 */
package com.jalleria.alarm_me.activities.alarmactivity.pickers;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.adapters.ContactsAdapter;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmEditActivity;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PhoneFormatter;
import com.jalleria.alarm_me.model.ContactEntry;
import com.jalleria.alarm_me.model.SelectedContact;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;

import java.util.ArrayList;
import java.util.List;

public class ContactsPickerActivityV2 extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	private static final Logger LOG = new Logger(ContactsPickerActivityV2.class);
	private ListView contactsListView;
	private ContactsAdapter contactsAdapter;
	private TextView selectedCountIndicator, selectedContactsLine;

	/**
	 * Filter job posted by the search watcher; kept so a newer keystroke, the clear icon or onStop
	 * can remove it from the handler before it runs.
	 */
	private Runnable pendingSearch;
	private View noResultIndicator, removeAllButton;
	/**
	 * Created while the activity is built on the main thread, so posted search jobs run on the
	 * main thread and may touch views.
	 */
	private final Handler handler = new Handler();
	private EditText searchEditText;
	private DialogHost messageBanner;
	/**
	 * Background task started by onLoadFinished; held so onStop can cancel it while it is still
	 * running.
	 */
	private AsyncTask<Void, Void, Void> loadContactsTask;
	private View loadingIndicator;
	private View clearSearchIcon;
	/**
	 * Both the sort order of the query and the column read for each name. It is chosen once per
	 * process: the primary display name on Honeycomb and later, the plain display name before.
	 */
	private static final String displayNameColumn;
	private WarningDialog confirmDialog;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			displayNameColumn = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY;
		} else {
			displayNameColumn = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_picker_v2);
		messageBanner = new ViewDialogHost((ViewGroup) findViewById(R.id.mainLayout));
		confirmDialog = new WarningDialog(this);

		contactsListView = (ListView) findViewById(R.id.contactsListView);
		// Whether the user is premium is decided once here, by isPremiumUser, from the caller and
		// the intent.
		contactsAdapter = new ContactsAdapter(this, isPremiumUser(), messageBanner);
		removeAllButton = findViewById(R.id.removeAllViewButton);
		removeAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing every selection needs confirmation. Only the first button clears, and
				// the dialog is built non-cancelable, so the user must pick one of the two
				// buttons.
				confirmDialog.show(new WarningDialog.WarningDialogBuilder()
						.setFirstButton(new DialogButton() {
							@Override
							public void onClick() {
								clearSelectedContacts();
							}

							@Override
							public String getLabel() {
								return getString(R.string.im_sure);
							}
						}).setSecondButton(new DialogButton() {
							@Override
							public String getLabel() {
								return getString(R.string.cancel_normal);
							}

							@Override
							public void onClick() {
								// nothing to do
							}
						}).setCancelable(false).build(R.drawable.warning_icon,
								getString(R.string.are_you_sure) + " " + getString(R.string.clear_all_selected_contacts)));
			}
		});
		noResultIndicator = findViewById(R.id.noResultIndicator);
		loadingIndicator = findViewById(R.id.loadingIcon);

		// Must come after the three views above are found. initLoader can call onCreateLoader
		// right away, and that calls showLoading, which changes the visibility of the list, the
		// no-result view and the loading icon.
		loadContacts();

		findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmSelection();
			}
		});

		selectedCountIndicator = (TextView) findViewById(R.id.contactsSelectedCountIndicator);
		selectedContactsLine = (TextView) findViewById(R.id.lineListSelectedContacts);

		clearSearchIcon = findViewById(R.id.clearIcon);
		clearSearchIcon.setVisibility(View.GONE);
		clearSearchIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text also runs the watcher's empty branch, which resets the list
				// and hides this icon.
				searchEditText.setText("");
				cancelDelayedSearch();
				resetContactList();
			}
		});

		searchEditText = (EditText) findViewById(R.id.searchEntryText);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke removes the previously scheduled filter, so only the last edit
				// within 800 ms runs a search. The loading view stays up until the filter or the
				// reset replaces it.
				cancelDelayedSearch();
				showLoading(true);
				// The text is captured now, so the posted job filters with the text of this edit,
				// not text typed later.
				final String value = searchEditText.getText().toString();
				// Empty text restores the full list at once, with no delay.
				if (value.isEmpty()) {
					resetContactList();
				} else {
					clearSearchIcon.setVisibility(View.VISIBLE);
					pendingSearch = new Runnable() {
						public void run() {
							filterContacts(value);
						}
					};
					// For example, typing "ann" quickly posts three jobs. The first two are
					// removed, and only filterContacts("ann") runs, 800 ms after the last key.
					handler.postDelayed(pendingSearch, 800);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		contactsListView.setAdapter(contactsAdapter);
		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View childView, int pos, long itemId) {

				// The adapter decides whether the toggle is accepted; when it returns false, the
				// row and the summary are left as they are.
				if (contactsAdapter.toggleSelection(pos)) {
					final AppCompatCheckBox checkBoxView = (AppCompatCheckBox) childView.findViewById(R.id.contactsCheckBox);
					// The row's checkbox and colours are changed directly on the clicked view, not
					// through the adapter.
					checkBoxView.setChecked(!checkBoxView.isChecked());
					updateSelectionUi();

					final TextView name = (TextView) childView.findViewById(R.id.contactName);
					final TextView phone = (TextView) childView.findViewById(R.id.contactNumber);
					// Selected rows show name and number in yellow, unselected rows in white.
					if(checkBoxView.isChecked()) {
						final int color = ActivityCompat.getColor(getBaseContext(), R.color.alarm_me_yellow);
						name.setTextColor(color);
						phone.setTextColor(color);
					}else{
						final int color = ActivityCompat.getColor(getBaseContext(), R.color.alarm_white);
						name.setTextColor(color);
						phone.setTextColor(color);
					}
				}
			}
		});
	}

	private void clearSelectedContacts() {
		contactsAdapter.clearSelection();
		updateSelectionUi();
	}

	/**
	 * Rebuilds the summary from the adapter's current selection: a count such as "3 selected", and
	 * the names joined by ", " with no trailing separator, e.g. "Ann, Bob, Cy". With nothing
	 * selected, the names line is emptied, the count reads "no contact selected" and the
	 * remove-all button is hidden.
	 */
	private void updateSelectionUi() {
		String contactName = "";
		String selectedCountText;
		String mainContactText = "";
		final List<SelectedContact> selected = contactsAdapter.getSelectedContacts();
		if (selected.size() > 0) {
			selectedCountText = selected.size() + " selected";
			for (int i = 0; i < selected.size(); i++) {
				if (i + 1 < selected.size()) {
					mainContactText += selected.get(i).getName() + ", ";
				} else {
					mainContactText += selected.get(i).getName();
				}
			}
			contactName = mainContactText;
			removeAllButton.setVisibility(View.VISIBLE);
		} else {
			removeAllButton.setVisibility(View.GONE);
			selectedCountText = "no contact selected";
		}

		selectedCountIndicator.setText(selectedCountText);
		selectedContactsLine.setText(contactName);
	}

	/**
	 * Loader id 1 with no arguments. initLoader reuses an existing loader with that id, so an
	 * existing cursor can be delivered again instead of querying anew.
	 */
	private void loadContacts() {
		LOG.logInfo("Loading contacts...");
		getSupportLoaderManager().initLoader(1, null, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		confirmDialog.dismissFully();
	}

	/**
	 * With at least one selection, returns the list as a Serializable extra and closes with
	 * RESULT_OK. Otherwise it stays open and shows an error in the banner.
	 */
	private void confirmSelection() {
		final List<SelectedContact> slist = contactsAdapter.getSelectedContacts();
		if (slist.size() > 0) {
			LOG.logLine("----------Contact to pass back------------------");
			for (SelectedContact entry : slist) {
				LOG.logLine("           : " + entry.getName() + " - " + entry.getNumber());
			}

			final Intent backIntent = new Intent(this, AlarmEditActivity.class);
			// getSelectedContacts must return an ArrayList for this cast to succeed; any other
			// List type throws ClassCastException here.
			backIntent.putExtra("PASSED_CHOSEN_CONTACTS", (ArrayList<SelectedContact>) slist);
			setResult(RESULT_OK, backIntent);
			finish();
		} else {
			messageBanner.showError(getString(R.string.must_select_1_contact), MessageTypes.Severity.ERROR);
		}
	}

	/**
	 * Each close path in this class goes through here, so the fade transition is applied after
	 * finishing.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.animator.fadein, R.animator.fadeout);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Shows the whole list again and hides the clear icon and the no-result view. Through
	 * showEmptyState(false), it also hides the loading icon that the text watcher turned on.
	 */
	private void resetContactList() {
		LOG.logInfo("resetting contacts list to show all contacts");
		clearSearchIcon.setVisibility(View.GONE);
		contactsAdapter.showAllContacts();
		showEmptyState(false);
	}

	/**
	 * Removing a job that has already run, or was already removed, has no effect.
	 */
	private void cancelDelayedSearch() {
		if (pendingSearch != null) {
			LOG.logInfo("cancelling delayed search");
			handler.removeCallbacks(pendingSearch);
		} else {
			LOG.logLine("no delayed search, cannot cancel");
		}
	}

	/**
	 * Stopping drops any pending search and cancels the load task if it is still running.
	 * AsyncTask does not call onPostExecute for a cancelled task, so the adapter is not filled in
	 * that case.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		cancelDelayedSearch();

		try {
			if (loadContactsTask != null && loadContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
				LOG.logInfo("stopping loading contacts task");
				loadContactsTask.cancel(true);
			}
		} catch (Exception e) {
			LOG.logThrowable(e);
		}
	}

	/**
	 * Case-insensitive substring match on name or number against the adapter's full list rather
	 * than the displayed one, so each search starts from all contacts. For example, "ann" matches
	 * "Joanne" and "55" keeps any number containing 55. Afterwards the matches are shown, or the
	 * no-result view when there are none.
	 */
	private void filterContacts(String value) {
		LOG.logInfo("filtering contacts list to show");
		LOG.logLine("filtering contact list with value: " + value);
		final List<ContactEntry> filtered = new ArrayList<>();
		final String v = value.toLowerCase();
		for (ContactEntry c : contactsAdapter.getAllContacts()) {
			if (c.getName().toLowerCase().contains(v) || c.getNumber().toLowerCase().contains(v)) {
				filtered.add(c);
			}
		}

		showLoading(false);
		LOG.logLine("Able to find matches: " + filtered.size());
		contactsAdapter.setDisplayedContacts(filtered);
		showEmptyState(filtered.isEmpty());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		showLoading(true);
		LOG.logLine("creating contact loader");
		// Queries every phone-number row with all columns and no selection, sorted by the
		// display-name column; a contact with several numbers gives several rows.
		return new CursorLoader(this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, displayNameColumn);
	}

	/**
	 * Switches between the loading icon and the list; the no-result view is hidden either way.
	 */
	private void showLoading(boolean isLoading) {
		if (isLoading) {
			contactsListView.setVisibility(View.GONE);
			noResultIndicator.setVisibility(View.GONE);
			loadingIndicator.setVisibility(View.VISIBLE);
		} else {
			contactsListView.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
			noResultIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows either the no-result view or the list. In both cases it hides the loading icon, ending
	 * the state that showLoading(true) began.
	 */
	private void showEmptyState(boolean empty) {
		if (empty) {
			noResultIndicator.setVisibility(View.VISIBLE);
			contactsListView.setVisibility(View.GONE);
			loadingIndicator.setVisibility(View.GONE);
		} else {
			contactsListView.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
			noResultIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the cursor into ContactEntry objects in doInBackground, then publishes them from
	 * onPostExecute on the main thread.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		LOG.logInfo("loader contact finished!");
		loadContactsTask = new AsyncTask<Void, Void, Void>() {
			private final List<ContactEntry> entries = new ArrayList<>();
			private Exception exception = null;

			@Override
			protected Void doInBackground(Void... voids) {
				LOG.logLine("Doing in background...");
				try {
					// A null or closed cursor leaves entries empty; onPostExecute then sets an
					// empty list.
					if (cursor == null || cursor.isClosed()) {
						return null;
					}

					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						// The loop ends when the cursor is closed or moveToNext reports no further
						// row.
						while (!cursor.isClosed()) {
							final String name = cursor.getString(cursor.getColumnIndex(displayNameColumn));
							final String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

							// Rows missing a name or a number are skipped.
							if (number != null && name != null) {
								//check for duplicate entry
								boolean addEntry = true;
								// A linear scan over the entries kept so far, so n rows cost up to
								// about n²/2 comparisons. A row counts as a duplicate only when
								// name and number are both equal as strings, so the same number
								// written differently is kept twice.
								for (ContactEntry entry : entries) {
									if (entry.getName().equals(name) && entry.getNumber().equals(number)) {
										addEntry = false;
										break;
									}
								}

								if (addEntry) {
									LOG.logLine(" adding contact.......Name:" + name + " #" + number);
									// ContactEntry takes the number first, then the name.
									entries.add(new ContactEntry(number, name));
								} else {
									LOG.logLine("duplicate found! not adding:" + name + " #" + number);
								}
							}

							if (!cursor.moveToNext()) {
								break;
							}
						}

						// Selections passed in by the caller are matched by exact name and number.
						// Each recipient marks at most the first matching entry, and a recipient
						// with no match marks nothing.
						@SuppressWarnings("unchecked")
						final List<SelectedContact> alSelectedRecipients = (ArrayList<SelectedContact>) getIntent()
								.getSerializableExtra("PASSED_ALREADY_SELECTED_CONTACTS");
						if(alSelectedRecipients != null) {
							for (SelectedContact recipient : alSelectedRecipients) {
								for (ContactEntry contacts : entries) {
									if (recipient.getName().equals(contacts.getName()) && recipient.getNumber().equals(contacts.getNumber())) {
										contacts.setSelected(true);
										LOG.logLine("FOUND MATCH------ " + recipient.getName() + PhoneFormatter.format(recipient.getNumber()) + " vs. " + contacts.getName() + PhoneFormatter.format(contacts.getNumber()));
										break;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					LOG.logLine("got an exception!!");
					LOG.logWarning("is task cancelled? "+isCancelled());
					if (!isCancelled()) {
						LOG.logThrowable(e);
					}
					exception = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				LOG.logInfo("done execution");
				// A load error reports to the banner and ends the picker with RESULT_CANCELED, so
				// the caller gets no contacts.
				if (exception != null) {
					if (!isCancelled()) {
						LOG.reportToListener(messageBanner, getString(R.string.unable_to_load_contacts));
						setResult(RESULT_CANCELED);
						finish();
					}
				} else {
					if (!isCancelled()) {
						contactsAdapter.setContacts(entries);
						contactsAdapter.showAllContacts();
						showLoading(false);
						// Runs after the adapter has the loaded entries, so the summary is read
						// from the new list.
						updateSelectionUi();
						LOG.logLine("Task finished and not cancelled, updating! (" + entries.size() + ")");
					} else {
						LOG.logLine("Task was cancelled, will not update!");
					}
				}
			}
		};
		loadContactsTask.execute();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// we aren't going to do anything here
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A touch-down outside the focused text field clears its focus and hides the keyboard. The
		// event is still passed on, so the tap also reaches the view under it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v instanceof EditText) {
				final Rect outRect = new Rect();
				v.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
					v.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * True only when the caller's class name contains AlarmEditActivity's simple name, ignoring
	 * case, and the intent's PIUFOPS extra is true. An activity not started for a result has no
	 * calling activity and gets false.
	 */
	private boolean isPremiumUser() {
		LOG.logInfo("Determining if user if premiume/free subscription");
		final String callingActiName = getCallingActivity() != null ? getCallingActivity().getClassName() : null;
		if (callingActiName != null && callingActiName.toLowerCase().contains(AlarmEditActivity.class.getSimpleName().toLowerCase())) {
			LOG.logLine("GOT ALREADY CHOOSEN ALARM FROM OTHER ACTI!!!! :D");
			return getIntent().getBooleanExtra("PIUFOPS", false);
		} else {
			return false;
		}
	}
}
