/*
 * Checks three layers under the scene list without opening the list. The first is
 * AppUtilMethods.updateSceneOnDevice, which sends a SceneBean's colours to every connected strand;
 * the test connects two strands and reads back what each received after StandInStrand.settle. The
 * second is SceneBean built from a cursor row, tested with a MatrixCursor, so no database is
 * involved. The third is AppContentProvider's insert, query, update and delete on the scene and
 * quick colour tables, driven through the application's ContentResolver while an observer on the
 * whole authority records every change notification.
 */
package com.zaldedex.scenes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lanviro.libZaldedex.ZaldedexTypes.LpyDirectionEnum;
import com.lanviro.libZaldedex.ZaldedexTypes.LpyEffectEnum;
import com.zaldedex.HostTestBase;
import com.zaldedex.MainActivity;
import com.zaldedex.R;
import com.zaldedex.bean.SceneBean;
import com.zaldedex.contentprovider.AppContentProvider;
import com.zaldedex.host.StandInStrand;
import com.zaldedex.util.AppUtilMethods;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the scene list rests on: the colour path to the strands, SceneBean from a scene row,
 * and the content provider behind the scene table.
 */
public class SceneRulesTest extends HostTestBase {

    /**
     * Builds a scene with only brightness and colours; colours fill the slots in order, and a slot
     * not given is sent as 0.
     */
    private static SceneBean scene(int brightness, Integer... colors) {
        SceneBean scene = new SceneBean();
        scene.setBrightness(brightness);
        scene.getColorArrayList().addAll(Arrays.asList(colors));
        return scene;
    }

    @Test
    public void colourPathSetsBrightnessInHsvSkewsAndSendsUnusedSlotsAsZeroToEveryStrand() {
        StandInStrand porch = strand("AA:BB:CC:DD:EE:01", "Porch");
        StandInStrand garage = strand("AA:BB:CC:DD:EE:02", "Garage");
        MainActivity activity = startConnected(porch);
        advanceClock(2000);  // the device list takes clicks again 2 s after one
        // A second strand, so every send is checked on both.
        connect(activity, garage);

        // 255 in every channel goes through the curves to 255, 160, 140
        AppUtilMethods.updateSceneOnDevice(scene(100, -1, -1, -1, -1, -1, -1, -1, -1));
        StandInStrand.settle();
        int[] white = new int[8];
        Arrays.fill(white, 0xFFA08C);
        assertArrayEquals(white, porch.getColors());
        assertArrayEquals(white, garage.getColors());

        // Brightness replaces the HSV value: dark red becomes full red and black becomes white;
        // channels of 25 and 0 come out 0; the five slots past the three colours are sent as 0.
        AppUtilMethods.updateSceneOnDevice(scene(100, 0xFF800000, 0xFFFF1919, 0xFF000000));
        StandInStrand.settle();
        int[] expected = {0xFF0000, 0xFF0000, 0xFFA08C, 0, 0, 0, 0, 0};
        assertArrayEquals(expected, porch.getColors());
        assertArrayEquals(expected, garage.getColors());

        // Brightness 0 sets the HSV value to 0, so even white goes out as zeros in all slots.
        AppUtilMethods.updateSceneOnDevice(scene(0, -1));
        StandInStrand.settle();
        assertArrayEquals(new int[8], porch.getColors());
    }

    /**
     * The columns are in a different order from the table's, so SceneBean must read them by name,
     * not by position.
     */
    private static MatrixCursor sceneRows() {
        return new MatrixCursor(new String[]{"_id", "scene_name", "function", "speed", "brightness", "direction",
                "locked", "music", "color1", "color2", "color3", "color4", "color5", "color6", "color7", "color8"});
    }

    @Test
    public void sceneFromARowEndsItsColoursAtZeroAndFallsBackOnUnknownValues() {
        MatrixCursor cursor = sceneRows();
        // Function 4 maps to FadeSingle and direction 1 to Reverse; the 0 in color2 ends the
        // colours, so color3 is dropped.
        cursor.addRow(new Object[]{5, "Porch", 4, 70, 40, 1, 1, "12", 0xFFFF0000, 0, 0xFF0000FF, 0, 0, 0, 0, 0});
        // Unknown function 42 and direction 7 fall back to MultiBall and Forward; no colour is 0,
        // so all eight are kept.
        cursor.addRow(new Object[]{6, "Odd", 42, 50, 100, 7, 0, null, 1, 2, 3, 4, 5, 6, 7, 8});
        // Values of -1 fall back the same way, and a 0 in color1 leaves no colours at all.
        cursor.addRow(new Object[]{7, "Odd too", -1, 50, 100, -1, 0, null, 0, 0, 0, 0, 0, 0, 0, 0});

        cursor.moveToFirst();
        SceneBean porch = new SceneBean(cursor);
        assertEquals(5, porch.getId());
        assertEquals("Porch", porch.getSceneName());
        assertEquals(LpyEffectEnum.LpyEffect_FadeSingle, porch.getEffect().getLpyEffectEnum());
        assertEquals(70, porch.getSpeed());
        assertEquals(40, porch.getBrightness());
        assertEquals(LpyDirectionEnum.LpyDirection_Reverse, porch.getLpyDirectionEnum());
        assertEquals(1, porch.getLocked());
        assertEquals("12", porch.getMusicId());
        assertEquals(Arrays.asList(0xFFFF0000), porch.getColorArrayList());

        cursor.moveToNext();
        SceneBean odd = new SceneBean(cursor);
        assertEquals(LpyEffectEnum.LpyEffect_MultiBall, odd.getEffect().getLpyEffectEnum());
        assertEquals(LpyDirectionEnum.LpyDirection_Forward, odd.getLpyDirectionEnum());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), odd.getColorArrayList());

        cursor.moveToNext();
        SceneBean oddToo = new SceneBean(cursor);
        assertEquals(LpyEffectEnum.LpyEffect_MultiBall, oddToo.getEffect().getLpyEffectEnum());
        assertEquals(LpyDirectionEnum.LpyDirection_Forward, oddToo.getLpyDirectionEnum());
        assertTrue(oddToo.getColorArrayList().isEmpty());
    }

    @Test
    public void providerQueriesInsertsUpdatesAndDeletesAndNotifiesChanges() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final List<Uri> changes = new ArrayList<>();
        // Observing the authority root with descendants true catches notifications for every
        // table's URI.
        resolver.registerContentObserver(Uri.parse("content://" + AppContentProvider.AUTHORITY), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues values = new ContentValues();
        values.put("scene_name", "Porch");
        values.put("color1", 0xFFFF0000);

        // Ids start at 1 in the fresh database, and each insert notifies the table URI rather than
        // the new row's URI.
        Uri first = resolver.insert(AppContentProvider.CONTENT_URI_SCENE, values);
        values.put("scene_name", "Garage");
        Uri second = resolver.insert(AppContentProvider.CONTENT_URI_SCENE, values);
        assertEquals(ContentUris.withAppendedId(AppContentProvider.CONTENT_URI_SCENE, 1), first);
        assertEquals(ContentUris.withAppendedId(AppContentProvider.CONTENT_URI_SCENE, 2), second);
        assertEquals(Arrays.asList(AppContentProvider.CONTENT_URI_SCENE, AppContentProvider.CONTENT_URI_SCENE), changes);

        // The caller's sort order goes last, so a LIMIT in it holds
        Cursor cursor = resolver.query(AppContentProvider.CONTENT_URI_SCENE, new String[]{"scene_name", "color1"},
                null, null, "_id DESC LIMIT 1");
        // "_id DESC LIMIT 1" returns only the newest row, Garage.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Garage", cursor.getString(0));
        assertEquals(0xFFFF0000, cursor.getInt(1));
        // The cursor is registered on the table URI, so observers of it hear later changes.
        assertEquals(AppContentProvider.CONTENT_URI_SCENE, cursor.getNotificationUri());
        cursor.close();

        changes.clear();
        ContentValues rename = new ContentValues();
        rename.put("scene_name", "Shed");
        // An update that matches no row returns 0 and sends no notification, so the two updates
        // record one change.
        assertEquals(1, resolver.update(AppContentProvider.CONTENT_URI_SCENE, rename, "_id = ?", new String[]{"2"}));
        assertEquals(0, resolver.update(AppContentProvider.CONTENT_URI_SCENE, rename, "_id = ?", new String[]{"9"}));
        assertEquals(1, changes.size());
        // A delete is counted the same way: the second delete finds nothing, so the total reaches
        // only 2.
        assertEquals(1, resolver.delete(AppContentProvider.CONTENT_URI_SCENE, "_id = ?", new String[]{"1"}));
        assertEquals(0, resolver.delete(AppContentProvider.CONTENT_URI_SCENE, "_id = ?", new String[]{"1"}));
        assertEquals(2, changes.size());
        // With a null sort order the single remaining row, renamed Shed, comes back.
        cursor = resolver.query(AppContentProvider.CONTENT_URI_SCENE, new String[]{"_id", "scene_name"}, null, null, null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getCount());
        assertEquals("Shed", cursor.getString(1));
        cursor.close();

        ContentValues quickColor = new ContentValues();
        quickColor.put("color", 0xFF00FF00);
        // The quick colour table numbers its own ids from 1 and notifies its own URI.
        assertEquals(ContentUris.withAppendedId(AppContentProvider.CONTENT_URI_QUICK_COLOR, 1),
                resolver.insert(AppContentProvider.CONTENT_URI_QUICK_COLOR, quickColor));
        assertEquals(AppContentProvider.CONTENT_URI_QUICK_COLOR, changes.get(2));
        // A path the provider does not match throws IllegalArgumentException.
        try {
            resolver.query(Uri.parse("content://" + AppContentProvider.AUTHORITY + "/other"), null, null, null, null);
            fail("unknown table");
        } catch (IllegalArgumentException expected) {
        }
    }
}
