/*
 * Keeps string settings in a concurrent in-memory map mirrored to a JSON object file in the app's
 * private files directory. The constructor loads the file once. Each set call updates the map and
 * then rewrites the whole file from it, while get calls read only the map. Booleans are stored as
 * the strings "true" and "false". Read and write errors are logged and swallowed, so a file that
 * is not a JSON object leaves the store empty.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.utils.LogUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ConfigStore {
    public final static String TAG = LogUtils.makeLogTag(ConfigStore.class);

    private Context context;
    private String fileName;
    private Map<String, String> configs = new ConcurrentHashMap<>();

    public ConfigStore(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;

        // Loading here means values saved earlier under the same file name are visible to the
        // first getter call.
        this.readFromFile();
    }

    private File getFile() {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, fileName);

        Log.v(TAG, "getFile: " + file);

        return file;
    }

    private void readFromFile() {
        File file = this.getFile();
        if (file == null) {
            Log.i(TAG, "File not exist.");
            return;
        }
        try {
            String content = FileUtils.readFile(file);
            JSONObject jsonObject = new JSONObject(content);

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Android's getString coerces non-string JSON values, so a stored true or 5 comes
                // back as the text "true" or "5".
                String value = jsonObject.getString(key);
                this.configs.put(key, value);
            }
        } catch (Exception e) {
            Log.w(TAG, "readFromFile: " + e.getMessage());
        }
    }

    private void writeToFile() {
        File file = this.getFile();
        if (file == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        // The concurrent key set is weakly consistent, so a put on another thread during this loop
        // may be missed here; that put's own setString call rewrites the file afterwards.
        Set<String> keys = this.configs.keySet();

        for (String key : keys) {
            String value = this.configs.get(key);

            try {
                jsonObject.put(key, value);
            } catch (Exception e) {
                Log.w(TAG, "writeToFile: " + e.getMessage());
            }
        }

        try {
            String content = jsonObject.toString();
            FileUtils.writeFile(file, content);
        } catch (Exception e) {
            Log.w(TAG, "writeToFile: " + e.getMessage());
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            String value = this.getString(key, String.valueOf(defaultValue));
            // Boolean.valueOf yields true only for "true" in any letter case, so a stored "yes"
            // gives false, not defaultValue.
            return Boolean.valueOf(value);
        } catch (Exception e) {
            Log.w(TAG, "getBoolean: " + e.getMessage(), e);
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        try {
            // ConcurrentHashMap rejects a null key with NullPointerException, which the catch
            // turns into returning defaultValue.
            if (this.configs.containsKey(key)) {
                return this.configs.get(key);
            }
        } catch (Exception e) {
            Log.d(TAG, "getString: " + e.getMessage(), e);
        }
        return defaultValue;
    }

    public void setBoolean(String key, boolean value) {
        try {
            this.setString(key, String.valueOf(value));
        } catch (Exception e) {
            Log.w(TAG, "setBoolean: " + e.getMessage(), e);
        }
    }

    public void setString(String key, String value) {
        try {
            // A null key or value makes put throw, so nothing is stored or written; otherwise the
            // file is rewritten on every call.
            this.configs.put(key, value);
            this.writeToFile();
        } catch (Exception e) {
            Log.d(TAG, "setString: " + e.getMessage(), e);
        }
    }
}
