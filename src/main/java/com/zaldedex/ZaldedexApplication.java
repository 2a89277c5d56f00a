/*
 * Application subclass that sets up process-wide state once at startup. It publishes itself in the
 * static app field and as the AndroidUtils context, initialises AppPreferences and the
 * RigCoreBluetooth singleton, and then loads firmware information. Static fields hold the current
 * scene, the effect that the passcode screen sends after an unlock, and a Handler on the main
 * looper. FirmwareBinInfo is an inner class so that it can read the raw firmware description
 * through the application's resources; it is built once in onCreate and returned by
 * getFirmwareBinInfo.
 */
package com.zaldedex;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zaldedex.bean.SceneBean;
import com.zaldedex.preferences.AppPreferences;
import com.lanviro.libZaldedex.ZaldedexTypes;
import com.lanviro.rigablue.RigCoreBluetooth;
import com.lanviro.rigablue.util.AndroidUtils;

import java.io.InputStream;

import org.json.JSONObject;

public class ZaldedexApplication extends Application {

    private static final String JSON_VERSION_KEY = "version";
    private static final String JSON_BUILD_KEY = "build";
    private static final String JSON_FILENAME_KEY = "filename";
    private static final String JSON_FILENAME_KEY1 = "filename1";
    private static final String JSON_FILENAME_KEY2 = "filename2";
    private static final String JSON_CONTROLLER_FW_FIELD = "controllerFirmware";
    private static final String JSON_RADIO_FW_FIELD = "radioFirmware";
    private FirmwareBinInfo firmwareBinInfo;
    public static ZaldedexApplication app;
    public static SceneBean sCurrentSceneBean;
    /**
     * Read by the passcode screen after an unlocked report and sent to the device only when it is
     * not null.
     */
    public static ZaldedexTypes.LpyEffectEnum zaldedexEffect;
    /**
     * Lets code on any thread post work to the main thread.
     */
    static public final Handler uiThread = new android.os.Handler(Looper.getMainLooper());
    public static final String TAG = "ZaldedexApplication";

    /**
     * This callback function is called when your application is starting up.
     * This method is called before any other object (e.g. activity or service).
     * Do initialization work here. (e.g. "singleton" objects).
     */
    @Override
    public void onCreate() {
        // initialize the global state
        super.onCreate();
        // app is assigned first, so code reached from the initialisers below can already read it.
        app = this;
        AndroidUtils.appContext = app;
        Log.w(TAG, "onCreate");
        AppPreferences.INSTANCE.initAppPreferences(getApplicationContext());
        RigCoreBluetooth.getInstance().setContext(this);
        RigCoreBluetooth.getInstance().init();
        // Built last. A missing or malformed firmware description throws from this call and stops
        // startup.
        firmwareBinInfo = new FirmwareBinInfo();
    }

    FirmwareBinInfo getFirmwareBinInfo() {
        return firmwareBinInfo;
    }

    /**
     * Firmware versions and file names read from the bundled firmware description.
     */
    public class FirmwareBinInfo {

        public final Double mRadioFwVer;
        public final Integer mRadioBuildVer;
        public final String mRadioFwFilename;
        public final Double mControllerFwVer;
        public final Integer mControllerBuildVer;
        public final String mControllerFwFilename1;
        public final String mControllerFwFilename2;

        private FirmwareBinInfo(){
            try {
                InputStream is = getResources().openRawResource(R.raw.firmware_description);
                // available() is taken as the full resource length, and the loop reads until that
                // many bytes arrive or the stream ends.
                int size = is.available();
                byte[] buffer = new byte[size];
                int offset = 0;
                int count;
                while (offset < size && (count = is.read(buffer, offset, size - offset)) != -1)
                    offset += count;
                is.close();
                // Decodes the bytes with the platform default charset.
                String jsonText = new String(buffer);
                JSONObject jObject = new JSONObject(jsonText);
                // Both the radioFirmware and controllerFirmware objects must be present with every
                // key. A missing key makes the JSON getter throw, and that exception is wrapped
                // below.
                JSONObject jObjRadioFW = jObject.getJSONObject(JSON_RADIO_FW_FIELD);
                mRadioFwVer = jObjRadioFW.getDouble(JSON_VERSION_KEY);
                mRadioBuildVer = jObjRadioFW.getInt(JSON_BUILD_KEY);
                mRadioFwFilename = jObjRadioFW.getString(JSON_FILENAME_KEY);
                JSONObject jObjControllerFW = jObject.getJSONObject(JSON_CONTROLLER_FW_FIELD);
                mControllerFwVer = jObjControllerFW.getDouble(JSON_VERSION_KEY);
                mControllerBuildVer = jObjControllerFW.getInt(JSON_BUILD_KEY);
                mControllerFwFilename1 = jObjControllerFW.getString(JSON_FILENAME_KEY1);
                mControllerFwFilename2 = jObjControllerFW.getString(JSON_FILENAME_KEY2);
            } catch (Exception e) {
                // Rethrowing is what lets the final fields stay unassigned on failure, because the
                // constructor then exits without returning an object.
                throw new RuntimeException(e);
            }
        }

    }
}
