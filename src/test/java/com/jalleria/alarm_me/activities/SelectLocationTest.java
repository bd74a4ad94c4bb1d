/*
 * Robolectric tests of the location-and-radius picker, started with the very intent the alarm
 * editor fires when its map area is clicked on a stored alarm. The tests drive the picker by map
 * tap, radius button or search, then read its result code and result intent, or check that going
 * back returns nothing.
 */
package com.jalleria.alarm_me.activities;

import static com.jalleria.alarm_me.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.AlarmEditActivity;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.NamedLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectLocationTest {
    private SelectLocationAndRadiusActivity select;

    @Before
    public void setUp() {
        bindServices();
        Alarm home = save("Home", 49.28, -123.12);
        AlarmEditActivity edit = start(AlarmEditActivity.class, new Intent("EDIT_ACTIVE_ALARM").putExtra("ALARM_PASSED_TO_EDIT12312r4", home));
        edit.findViewById(R.id.mapWrapper).performClick();
        // The picker receives the editor's own extras rather than hand-built ones.
        select = start(SelectLocationAndRadiusActivity.class, nextStarted(edit));
    }

    private void click(int id) {
        select.findViewById(id).performClick();
        settle();
    }

    private Intent result() {
        // Each accepted pick must also finish the picker with RESULT_OK before its intent is read.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        return shadowOf(select).getResultIntent();
    }

    @Test
    public void aMapTapAndARadiusComeBackToTheCaller() {
        // The search box opening with the stored location's name shows that the editor's extras
        // came through.
        assertEquals("Home St", ((EditText) select.findViewById(R.id.searchEntryText)).getText().toString());
        tapMap(select, new LatLng(49.2, -123.0));
        click(R.id.incrementButton);
        // The radius is read after the increment, so the check does not depend on the starting
        // radius.
        String radius = ((TextView) select.findViewById(R.id.distanceNumberValue)).getText().toString();
        click(R.id.done);

        Intent result = result();
        NamedLocation place = (NamedLocation) result.getSerializableExtra("LRILL");
        // A map tap carries coordinates but no name.
        assertNull(place.getName());
        assertEquals(49.2, place.getCoordinate().getLatitude(), 0.05);
        assertEquals(-123.0, place.getCoordinate().getLongitude(), 0.05);
        // The value is cast to int before it is compared with the on-screen text, so a value of
        // 4.0 would match "4".
        assertEquals(radius, String.valueOf((int) ((Distance) result.getSerializableExtra("LRIDUI")).getValue()));
    }

    @Test
    public void aSearchPickComesBackWithItsName() {
        searchAndPick(select, "Cai");
        click(R.id.done);
        NamedLocation place = (NamedLocation) result().getSerializableExtra("LRILL");
        // Unlike a map tap, a search pick keeps the place's name.
        assertEquals("Cairo, Egypt", place.getName());
        assertEquals(30.04, place.getCoordinate().getLatitude(), 0.01);
    }

    @Test
    public void backReturnsNothing() {
        tapMap(select, new LatLng(49.2, -123.0));
        click(R.id.back);
        assertTrue(select.isFinishing());
        // Going back after a tap cancels and sets no result intent, so the tapped point is
        // dropped.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        assertNull(shadowOf(select).getResultIntent());
    }
}
