/*
 * Robolectric tests for the pickers the alarm screens open: three single-choice list pickers, the
 * small action menu and the contacts picker. The list pickers are driven through pick(), which
 * clicks a row and returns the result intent, so each check only reads one extra. The contacts
 * picker reads from the fake Contacts provider, which openContacts registers under the
 * "com.android.contacts" authority before the activity is built. openContacts then polls until
 * rows() sees names. tap(), selectedLine() and showsText() let the tests select rows and read back
 * the selection line and messages anywhere in the view tree.
 */
package com.jalleria.alarm_me.activities.alarmactivity.pickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmEditActivity;
import com.jalleria.alarm_me.model.SelectedContact;
import com.jalleria.alarm_me.model.alarm_message.MessagePreset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * Returns the same five rows for every query and ignores the projection, selection and sort.
     * One row repeats the first and one has a null number, so the tests can check that only three
     * names are listed. The write methods are no-ops that return null or 0.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME_PRIMARY, Phone.NUMBER});
            cursor.addRow(new Object[]{"Ann", "6135550101"});
            cursor.addRow(new Object[]{"Bob", "6135550102"});
            cursor.addRow(new Object[]{"Ann", "6135550101"});
            cursor.addRow(new Object[]{"Cid", null});
            cursor.addRow(new Object[]{"Dee", "6135550104"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Fetches a fresh row view from the adapter and uses the position as both index and id for
     * performItemClick. Asserts that the picker finished with RESULT_OK before it returns the
     * result intent, so a picker that stays open fails here rather than later with a null intent.
     */
    private static Intent pick(Activity picker, int position) {
        ListView list = (ListView) picker.findViewById(R.id.choiceList);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void eachListPickerReturnsThePickedChoice() {
        Activity maps = Robolectric.setupActivity(MapTypePickerActivity.class);
        // Position 2 is the third row, and the test expects the night map style string back under
        // "PASSED_MAP_TYPE".
        assertEquals(maps.getString(R.string.night_map_style), pick(maps, 2).getStringExtra("PASSED_MAP_TYPE"));

        Activity messages = Robolectric.setupActivity(MessageTypeActivity.class);
        assertEquals(MessagePreset.MSG_1, pick(messages, 1).getSerializableExtra("PASSED_MESSAGE_TYPE12354446"));

        Activity music = Robolectric.setupActivity(MusicChooserPicker.class);
        ListView list = (ListView) music.findViewById(R.id.choiceList);
        // Checks the label of row 2 first, so the "MUSIC_LIBRARY" value picked next is tied to the
        // row the user would see.
        assertEquals(music.getString(R.string.user_music_library), ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        assertEquals("MUSIC_LIBRARY", pick(music, 2).getStringExtra("MEDIA_CHOOSER_TYPE"));
    }

    @Test
    public void theMenuReturnsItsActionAndTheBackgroundCloses() {
        Activity menu = Robolectric.setupActivity(MultiPickerActivity.class);
        // The edit action is checked on its own activity. A fresh MultiPickerActivity is set up
        // for the settings action because the first one has already set its result.
        menu.findViewById(R.id.editAlarmMenu).performClick();
        assertEquals("EDIT_ALARM_ACTION", shadowOf(menu).getResultIntent().getAction());
        menu = Robolectric.setupActivity(MultiPickerActivity.class);
        menu.findViewById(R.id.settingsTextMenu).performClick();
        assertEquals("SETTINGS_ACTION", shadowOf(menu).getResultIntent().getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());

        menu = Robolectric.setupActivity(MapTypePickerActivity.class);
        // Tapping the list picker's background is expected to finish it with RESULT_CANCELED and
        // no choice.
        menu.findViewById(R.id.activity_choice_list_bg).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
    }

    /**
     * fromEditScreen sets AlarmEditActivity as the calling activity before setup(), so the picker
     * already sees it while it is created. The loop runs at most 500 times, sleeping the test
     * thread 10 ms and idling the main looper each time, which gives about 5 s. It returns the
     * picker even if the list is still empty and leaves the assertions to fail.
     */
    private Activity openContacts(boolean fromEditScreen, Intent intent) throws InterruptedException {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        ActivityController<ContactsPickerActivityV2> controller = Robolectric.buildActivity(ContactsPickerActivityV2.class, intent);
        if (fromEditScreen) {
            shadowOf(controller.get()).setCallingActivity(new ComponentName(controller.get(), AlarmEditActivity.class));
        }
        Activity picker = controller.setup().get();
        for (int i = 0; i < 500 && rows(picker).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return picker;
    }

    /**
     * Yields an empty list while the contacts list is not VISIBLE, because the visibility check is
     * part of every loop pass. Each row is built through the adapter, so rows that would be
     * scrolled off screen are counted too.
     */
    private static List<String> rows(Activity picker) {
        ListView list = (ListView) picker.findViewById(R.id.contactsListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contactName)).getText().toString());
        }
        return names;
    }

    /**
     * Same click as pick() but without expecting the picker to finish, since in the contacts
     * picker a tap only changes the selection.
     */
    private static void tap(Activity picker, int position) {
        ListView list = (ListView) picker.findViewById(R.id.contactsListView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String selectedLine(Activity picker) {
        return ((TextView) picker.findViewById(R.id.lineListSelectedContacts)).getText().toString();
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly. A leaf that is
     * not a ViewGroup ends the loop on its first check.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theContactsPickerReturnsTheFoundAndPickedContact() throws InterruptedException {
        Activity picker = openContacts(false, new Intent());
        // Five provider rows give three names: the duplicate and the row without a number are
        // expected to be dropped.
        assertEquals("[Ann, Bob, Dee]", rows(picker).toString());
        ((EditText) picker.findViewById(R.id.searchEntryText)).setText("0102");
        // Advances the main looper by 800 ms of virtual time so that delayed filtering can run.
        // "0102" appears only in the second contact's number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("[Bob]", rows(picker).toString());
        tap(picker, 0);
        assertEquals("Bob", selectedLine(picker));
        picker.findViewById(R.id.positiveButton).performClick();
        // The extra is a serializable List of SelectedContact, which is where the unchecked cast
        // comes from.
        List<SelectedContact> chosen = (List<SelectedContact>) shadowOf(picker).getResultIntent().getSerializableExtra("PASSED_CHOSEN_CONTACTS");
        assertEquals("Bob 6135550102", chosen.get(0).getName() + " " + chosen.get(0).getNumber());
        assertEquals(1, chosen.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void freeUsersPickOneContactAndNoneIsRefused() throws InterruptedException {
        // With "PIUFOPS" set to true, the test expects a one-contact limit and a refusal of an
        // empty confirmation.
        Activity picker = openContacts(false, new Intent().putExtra("PIUFOPS", true));
        picker.findViewById(R.id.positiveButton).performClick();
        // Confirming with nothing selected keeps the picker open and shows the
        // must_select_1_contact message instead of returning.
        assertFalse(picker.isFinishing());
        assertTrue(showsText(picker.findViewById(R.id.mainLayout), picker.getString(R.string.must_select_1_contact)));
        tap(picker, 0);
        tap(picker, 1);
        // The second tap is refused. Only the first contact stays selected, and a message naming
        // the more_than_one_contact feature appears.
        assertEquals("Ann", selectedLine(picker));
        assertTrue(showsText(picker.findViewById(R.id.mainLayout), picker.getString(R.string.need_prem_user_for_variable_feature,
                picker.getString(R.string.more_than_one_contact))));
        ((EditText) picker.findViewById(R.id.searchEntryText)).setText("zz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // "zz" matches no row, so the no-result indicator shows. The clear icon then brings back
        // all three rows.
        assertTrue(picker.findViewById(R.id.noResultIndicator).isShown());
        picker.findViewById(R.id.clearIcon).performClick();
        assertEquals("[Ann, Bob, Dee]", rows(picker).toString());

        ArrayList<SelectedContact> earlier = new ArrayList<>(Arrays.asList(new SelectedContact("Dee", "6135550104")));
        // This picker has AlarmEditActivity as its caller and a preselected contact. Here the same
        // two taps are both kept, giving three names in the selection line.
        picker = openContacts(true, new Intent().putExtra("PIUFOPS", true).putExtra("PASSED_ALREADY_SELECTED_CONTACTS", earlier));
        tap(picker, 0);
        tap(picker, 1);
        assertEquals("Ann, Bob, Dee", selectedLine(picker));
        picker.findViewById(R.id.removeAllViewButton).performClick();
        // Remove-all asks through a dialog, and its right button confirms it. The selection
        // empties without the picker setting any result.
        ShadowDialog.getLatestDialog().findViewById(R.id.rightButton).performClick();
        assertEquals("", selectedLine(picker));
        assertNull(shadowOf(picker).getResultIntent());
    }
}
