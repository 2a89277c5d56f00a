/*
 * Starts MainActivity through startApp(true) from HostTestBase and checks the screen and the
 * stored scene rows.
 */
package com.zaldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.zaldedex.contentprovider.AppContentProvider;

import org.junit.Test;

/**
 * The app starts as Android starts it, seeds the six default scenes locked and shows the
 * device list.
 */
public class AppStartTest extends HostTestBase {

    @Test
    public void startSeedsLockedDefaultScenesAndShowsTheDeviceList() {
        MainActivity activity = startApp(true);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof DeviceListFragment);
        assertTrue(activity.findViewById(R.id.lv_devices).isShown());
        // Read through the ContentResolver, so the query goes via AppContentProvider and its uri
        // matching; rows come in _id order.
        Cursor cursor = activity.getContentResolver().query(AppContentProvider.CONTENT_URI_SCENE,
                new String[]{"scene_name", "locked", "color1"}, null, null, "_id");
        assertEquals(6, cursor.getCount());
        while (cursor.moveToNext()) {
            assertTrue(cursor.getString(0).length() > 0);
            // Every scene must have locked = 1, a non-empty name and a non-zero color1.
            assertEquals(1, cursor.getInt(1));
            assertTrue(cursor.getInt(2) != 0);
        }
        cursor.close();
    }
}
