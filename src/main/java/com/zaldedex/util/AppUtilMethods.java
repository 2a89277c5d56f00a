/*
 * Static helpers that link stored scenes, bundled default scenes and preferences with connected
 * light devices. Scenes are read and written through the content provider's scene URI, with colors
 * kept in the columns color1 to color8. On the way to a device each color passes two steps:
 * colorsFromScene replaces its HSV value with the scene brightness, then sendColorsToDevice remaps
 * each channel through skewColor. Device-wide updates loop over the devices ZaldedexManager
 * reports as connected.
 */
package com.zaldedex.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zaldedex.ZaldedexApplication;
import com.zaldedex.bean.SceneBean;
import com.zaldedex.contentprovider.AppContentProvider;
import com.zaldedex.database.AppDatabase;
import com.zaldedex.preferences.AppPreferences;
import com.zaldedex.preferences.AppPreferencesKeys;
import com.lanviro.libZaldedex.ZaldedexCommands;
import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;
import com.lanviro.libZaldedex.ZaldedexTypes;
import com.lanviro.rigablue.util.AndroidUtils;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtilMethods {

    /**
     * private constructor to avoid object creation.
     */
    private AppUtilMethods() {

    }

    /**
     * Loads the scene with the given id, or the first scene of the scene database when id is -1.
     *
     * @param context : Context
     * @param id      : scene id, or -1 for the first scene
     * @return SceneBean object, or null if none was found.
     */
    public static SceneBean createSpecifiedOrFirstScene(Context context, long id) {
        SceneBean firstSceneBean = null;
        Cursor cursor;
        // The " LIMIT 1" appended to the sort order restricts the query to the row with the lowest
        // _id; with id -1 no filter is applied, so the first stored scene comes back. A null
        // cursor or empty result leaves the result null.
        if (id != -1) {
            cursor = context.getContentResolver().query(AppContentProvider.CONTENT_URI_SCENE, null, AppDatabase.Column._ID + " = ? ", new String[]{String.valueOf(id)}, AppDatabase.Column._ID + " LIMIT " + 1);
        } else {
            cursor = context.getContentResolver().query(AppContentProvider.CONTENT_URI_SCENE, null, null, null, AppDatabase.Column._ID + " LIMIT " + 1);
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                firstSceneBean = new SceneBean(cursor);
            }
            cursor.close();
        }

        return firstSceneBean;
    }

    /**
     * Builds a scene from entry position (zero-based) of the default_scenes array in the bundled
     * JSON asset, copying its name and colors and setting brightness to the default of 100. An
     * index out of range throws JSONException inside the try, so null is returned.
     */
    public static SceneBean getDefaultScene(Context context, int position) {
        SceneBean sceneBean = null;
        try {
            final String jsonText = loadJSONFromAsset(context);
            final JSONObject obj = new JSONObject(jsonText);
            final JSONArray default_scenes = obj.getJSONArray("default_scenes");
            final JSONObject sceneJsonObject = default_scenes.getJSONObject(position);
            sceneBean = new SceneBean();
            sceneBean.setSceneName(sceneJsonObject.getString(AppDatabase.Column.SCENE_NAME));
            final ArrayList<Integer> colorInt = sceneBean.getColorArrayList();
            JSONArray colors = sceneJsonObject.getJSONArray("colors");
            for (int i = 0; i < colors.length(); i++) {
                colorInt.add(colors.getInt(i));
            }
            sceneBean.setBrightness(AppConstants.DEFAULT_SCENE_BRIGHTNESS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sceneBean;
    }

    /**
     * Gives the zero-based index of a scene in a list ordered by _id by counting rows with a
     * smaller _id. Example: with stored ids 3, 7 and 9, id 9 gives 2 and id 3 gives 0; id -1 skips
     * the query and yields 0.
     */
    public static int getScenePositionInSceneList(Context context, long id) {
        int position = 0;
        if (id != -1) {
            final Cursor cursor = context.getContentResolver().query(AppContentProvider.CONTENT_URI_SCENE, new String[]{"COUNT(_id) AS position"}, AppDatabase.Column._ID + " < ? ", new String[]{String.valueOf(id)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                position = cursor.getInt(0);
                cursor.close();
            }
        }
        return position;
    }

    public static void hideKeyboard(Context context, View view) {
        Log.e("hideKeyboard", "hideKeyboard");
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isBluetoothActive() {
        // getDefaultAdapter returns null on hardware without Bluetooth, which is reported as
        // inactive, the same as a disabled adapter.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Reads the whole bundled scenes asset as UTF-8 text, sizing the buffer from available(); an
     * IOException is printed and yields null.
     */
    private static String loadJSONFromAsset(Context context) {
        final String json;
        try {
            final InputStream is = context.getAssets().open("data/available_scenes.json");
            final int size = is.available();
            final byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Stores the name and count on the device object first, then sends the values read back from
     * its getters, so what is sent matches what the object holds.
     */
    public static void setNameNumberToStrands(final ZaldedexDevice zaldeDexDevice, final String strandName, final int strandCount) {
        Log.e("Name", strandName);
        Log.e("Count", "" + strandCount);
        zaldeDexDevice.setName(strandName);
        zaldeDexDevice.sendName(zaldeDexDevice.getName());
        zaldeDexDevice.setLength(strandCount);
        zaldeDexDevice.sendLength(zaldeDexDevice.getLength());
    }

    /**
     * Both times go out as epoch milliseconds taken from the calendars; the local fields are set
     * before the send calls.
     */
    public static void setOnOffTimeToStrands(final ZaldedexDevice zaldeDexDevice, final Calendar onCalendar,final Calendar offCalendar) {
        zaldeDexDevice.setOnTime(onCalendar.getTimeInMillis());
        zaldeDexDevice.setOffTime(offCalendar.getTimeInMillis());
        zaldeDexDevice.sendOnTime(onCalendar.getTimeInMillis());
        zaldeDexDevice.sendOffTime(offCalendar.getTimeInMillis());
    }

    /**
     * Saves the editable fields of an existing scene row matched by its _id; the name is not
     * written. Colors fill color1 onward in list order and the remaining columns up to color8 get
     * DEFAULT_COLOR_VALUE, so a shorter list clears colors left from an earlier save.
     */
    public static void setSceneChangesInDB(Context context, SceneBean sceneBean) {
        Log.e("Speed-->" + sceneBean.getSpeed(), "Direction--->" + sceneBean.getLpyDirectionEnum().ordinal());
        ContentValues contentValues = new ContentValues();
        ArrayList<Integer> colorList = sceneBean.getColorArrayList();
        int size = colorList.size();
        int i;
        for (i = 0; i < size; i++) {
            contentValues.put("color" + (i + 1), colorList.get(i));
        }

        // Traced for three colors: the first loop ends with i = 3, then ++i writes color4 through
        // color8 as zero and stops once i reaches 8.
        if (i < AppConstants.MAX_COLOR_IN_SCENE) {
            for (; i < AppConstants.MAX_COLOR_IN_SCENE; ) {
                contentValues.put("color" + (++i), AppConstants.DEFAULT_COLOR_VALUE);
            }
        }
        // Effect and direction are stored as enum ordinals, so the order of their constants must
        // stay fixed for saved rows to keep the same meaning.
        contentValues.put(AppDatabase.Column.FUNCTION, sceneBean.getEffect().getLpyEffectEnum().ordinal());
        contentValues.put(AppDatabase.Column.BRIGHTNESS, sceneBean.getBrightness());
        contentValues.put(AppDatabase.Column.SPEED, sceneBean.getSpeed());
        contentValues.put(AppDatabase.Column.DIRECTION, sceneBean.getLpyDirectionEnum().ordinal());
        contentValues.put(AppDatabase.Column.LOCKED, sceneBean.getLocked());
        context.getContentResolver().update(AppContentProvider.CONTENT_URI_SCENE, contentValues, AppDatabase.Column._ID + " = ?", new String[]{String.valueOf(sceneBean.getId())});
    }

    public static void sendUnlockPin(final ZaldedexDevice lumenPlaydevice, final String finalPassword) {
        // The PIN string becomes bytes using the platform default charset before it is sent.
        lumenPlaydevice.sendUnlockPin(finalPassword.getBytes());
    }

    public static void showKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // findFocus returns the view itself or the descendant holding focus; when nothing inside
        // the view is focused no keyboard is shown.
        View focusedView = view.findFocus();
        if (focusedView != null) {
            imm.showSoftInput(focusedView, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Makes the scene current by storing a new SceneBean built from it in
     * ZaldedexApplication.sCurrentSceneBean, then pushes it to each connected device in order:
     * reset colors, effect, speed, brightness-adjusted colors, direction, and finally the
     * controller's setDefault.
     */
    public static void updateSceneOnDevice(SceneBean sceneBean) {
        ZaldedexApplication.sCurrentSceneBean = new SceneBean(sceneBean);
        final int[] newColors = colorsFromScene(sceneBean);
        for (ZaldedexDevice lpDevice : ZaldedexManager.getInstance().getConnectedDevices()) {
            lpDevice.sendResetColors();
            lpDevice.sendEffect(sceneBean.getEffect().getLpyEffectEnum());
            // Speed is sent inverted against 100: a scene speed of 80 goes out as 20, while the
            // default 50 stays 50.
            lpDevice.sendSpeed(100 - sceneBean.getSpeed());
            sendColorsToDevice(newColors, lpDevice);
            lpDevice.sendDirection(sceneBean.getLpyDirectionEnum());
            lpDevice.getController().setDefault();
        }
    }

    /**
     * Sends only the brightness-adjusted colors of the scene; effect, speed and direction on the
     * devices are left as they are.
     */
    public static void updateSceneColorsOnDevice(SceneBean sceneBean) {
        final int[] newColors = colorsFromScene(sceneBean);
        for (ZaldedexDevice lpDevice : ZaldedexManager.getInstance().getConnectedDevices()) {
            sendColorsToDevice(newColors, lpDevice);
        }
    }

    /**
     * Keeps each color's hue and saturation but sets its HSV value to brightness / 100, so
     * brightness scales how light every color is. Example: pure red at brightness 50 becomes a red
     * of about half intensity; black has hue and saturation 0, so at brightness 100 it comes out
     * white.
     */
    private static int[] colorsFromScene(SceneBean sceneBean) {
        final int brightness = sceneBean.getBrightness();
        ArrayList<Integer> colorList = sceneBean.getColorArrayList();
        int[] colorsInt = new int[colorList.size()];
        for (int i = 0; i < colorList.size(); i++) {
            colorsInt[i] = colorList.get(i);
        }

        int[] outputColors = new int[colorsInt.length];

        final float hsvValues[] = new float[3];
        int currColor;
        for (int iColor = 0; iColor < colorsInt.length; iColor++) {
            currColor = colorsInt[iColor];
            int R = Color.red(currColor);
            int G = Color.green(currColor);
            int B = Color.blue(currColor);
            Color.RGBToHSV(R, G, B, hsvValues);
            hsvValues[2] = ((float) brightness) / 100;
            outputColors[iColor] = Color.HSVToColor(hsvValues);
        }
        return outputColors;
    }

    /**
     * Writes the colors to slots 0 upward, each passed through skewColor, then writes 0 to every
     * slot from there up to ZaldedexCommands.MAXIMUM_COLORS so no slot past the scene's colors
     * keeps an earlier color.
     */
    private static void sendColorsToDevice(int[] newColors, ZaldedexDevice lpDevice) {
        int i;
        for (i = 0; i < newColors.length; i++) {
            lpDevice.sendColor(i, skewColor(newColors[i]));
        }
        for (; i < ZaldedexCommands.MAXIMUM_COLORS; i++) {
            lpDevice.sendColor(i, 0);
        }
    }

    /**
     * Only slot 0 is set; the other color slots on the devices keep what they held.
     */
    public static void updateColorOnDevice(int color) {
        for (ZaldedexDevice lpDevice : ZaldedexManager.getInstance().getConnectedDevices()) {
            lpDevice.sendColor(0, skewColor(color));
        }
    }

    public static void sendEffectToDevice(ZaldedexTypes.LpyEffectEnum lpyEffectEnum) {
        for (ZaldedexDevice lpDevice : ZaldedexManager.getInstance().getConnectedDevices()) {
            lpDevice.sendEffect(lpyEffectEnum);
        }
    }

    /**
     * Remaps each 8-bit channel through per-channel curves and returns an opaque ARGB color. The
     * value curve is a straight line from 0 to 255 and leaves channels unchanged; the color curves
     * send 0 and 25 to 0, and 255 to 255 for red, 160 for green and 140 for blue. Example: white
     * (255, 255, 255) becomes (255, 160, 140), that is 0xFFFFA08C.
     */
    private static int skewColor(int colorIn) {
        int R, G, B;
        final double redIn, greenIn, blueIn;
        double redOut, greenOut, blueOut;

        redIn = Color.red(colorIn);
        greenIn = Color.green(colorIn);
        blueIn = Color.blue(colorIn);

        //Value LUTs
        UnivariateFunction vFunc = newFunc(new double[]{0, 255}, new double[]{0, 255});

        //Color LUTs
        UnivariateFunction rFunc = newFunc(new double[]{0, 25, 255}, new double[]{0, 0, 255});
        UnivariateFunction gFunc = newFunc(new double[]{0, 25, 255}, new double[]{0, 0, 160});
        UnivariateFunction bFunc = newFunc(new double[]{0, 25, 255}, new double[]{0, 0, 140});

        //Value LUT Adjustment
        final double[] temp = new double[3];
        temp[0] = vFunc.value(redIn);
        temp[1] = vFunc.value(greenIn);
        temp[2] = vFunc.value(blueIn);

        //color LUT Adjustments
        redOut = rFunc.value(temp[0]);
        greenOut = gFunc.value(temp[1]);
        blueOut = bFunc.value(temp[2]);

        // The spline through (0,0), (25,0) and the top point dips slightly below zero between 0
        // and 25 (about -0.5 near 12 for red), which rounds to -1, so each result is clamped at 0.
        R = Math.max(0, (int) Math.round(redOut));
        G = Math.max(0, (int) Math.round(greenOut));
        B = Math.max(0, (int) Math.round(blueOut));

        // Each channel is shifted into its own byte of the int and masked to it; OR-ing with
        // 0xFF000000 then sets full alpha.
        R = (R << 16) & 0x00FF0000;
        G = (G << 8) & 0x0000FF00;
        B = B & 0x000000FF;

        return 0xFF000000 | R | G | B;
    }

    /**
     * A cubic spline is used for more than two points and a straight line otherwise, since the
     * Commons Math spline interpolator needs at least three points.
     */
    private static UnivariateFunction newFunc(double[] valIn, double[] valOut) {
        final UnivariateInterpolator interpolator;
        if (valIn.length > 2) {
            interpolator = new SplineInterpolator();
        } else {
            interpolator = new LinearInterpolator();
        }
        return interpolator.interpolate(valIn, valOut);
    }

    /**
     * Returns true only when the update-check preference is on and the radio or the controller
     * reports a version older than the bundled firmware info. A version string "a.b.c" splits into
     * the number a.b and the build c; example: radio "1.4.12" against 1.4 build 15 has equal
     * versions, then build 12 < 15, so true. The radio is checked first; if it is current, has no
     * dot or its reference values are null, the controller is checked the same way.
     */
    public static boolean shouldFirmwareUpdate(ZaldedexDevice lpDevice, ZaldedexApplication.FirmwareBinInfo firmwareBinInfo) {
        // The flag reads false when unset, so no update is suggested until it is stored as true.
        boolean firmwareUpdateEnabled = AppPreferences.INSTANCE.getBoolean(AppPreferencesKeys.REQUIRE_FIRMWARE_UPDATE);
        if (!firmwareUpdateEnabled) {
            return false;
        }
        Double radioFwVer = firmwareBinInfo.mRadioFwVer;
        Integer radioBuildVer = firmwareBinInfo.mRadioBuildVer;
        Double controllerFwVer = firmwareBinInfo.mControllerFwVer;
        Integer controllerBuildVer = firmwareBinInfo.mControllerBuildVer;
        String strRadioVer = lpDevice.getRadioFirmwareVersion();
        AndroidUtils.Logd("detected Radio version " + strRadioVer);
        if (strRadioVer != null && strRadioVer.contains(".")) {
            String[] radioVersionParts = strRadioVer.split("\\.");
            String strRadioVerDouble = radioVersionParts[0] + '.' + radioVersionParts[1];
            Double dRadioVer;
            Integer iRadioBuildVer;
            try {
                dRadioVer = Double.valueOf(strRadioVerDouble);
                iRadioBuildVer = Integer.valueOf(radioVersionParts[2]);
            } catch (NumberFormatException e) {
                // A non-numeric part ends the whole check with false at once, so the controller is
                // not examined.
                AndroidUtils.throwDebugException(e);
                return false;
            }
            if (radioFwVer != null && radioBuildVer != null) {
                if (dRadioVer < radioFwVer || (dRadioVer.equals(radioFwVer) && iRadioBuildVer < radioBuildVer)) {
                    // current radio version is older than json list
                    return true;
                }
            } else {
                AndroidUtils.Loge("Firmware versions are unknown - were the JSON values read correctly?");
            }
        }
        String strControllerVer = lpDevice.getControllerFirmwareVersion();
        AndroidUtils.Logd("detected controller version " + strControllerVer);

        if (strControllerVer != null && strControllerVer.contains(".")) {
            String[] controllerVersionParts = strControllerVer.split("\\.");
            String strControllerVerDouble = controllerVersionParts[0] + '.' + controllerVersionParts[1];
            Double dControllerVer;
            Integer iControllerBuildVer;
            try {
                dControllerVer = Double.valueOf(strControllerVerDouble);
                iControllerBuildVer = Integer.valueOf(controllerVersionParts[2]);
            } catch (NumberFormatException e) {
                AndroidUtils.throwDebugException(e);
                return false;
            }
            if (controllerFwVer != null && controllerBuildVer != null) {
                if (dControllerVer < controllerFwVer || (dControllerVer.equals(controllerFwVer) && iControllerBuildVer < controllerBuildVer)) {
                    // current controller version is older than json list
                    return true;
                }
            } else {
                AndroidUtils.Loge("Firmware versions are unknown - were the JSON values read correctly?");
            }
        }
        return false;
    }

    /**
     * Configures the rating prompt and shows it when its conditions are met. When the listener
     * reports button 2, the store page for this package is opened through the market scheme; if no
     * app handles that scheme, the same page is opened through the Play Store web address instead.
     */
    public static void maybeRateApp(final Activity activity) {
        AppRate.with(activity)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        if (which == 2) {
                            final Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                            final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                activity.startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                            }
                        }
                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(activity);
    }
}
