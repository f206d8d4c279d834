/* Stand-in for the app's cloud backend (LeanCloud's Android SDK is not served here): an in-memory store. */
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AVObject implements Parcelable {

    /** Stored fields by class name, then objectId. */
    static final Map<String, Map<String, Map<String, Object>>> store =
            new HashMap<String, Map<String, Map<String, Object>>>();

    final String className;
    String objectId;
    final Map<String, Object> fields = new HashMap<String, Object>();

    public AVObject(String className) {
        this.className = className;
    }

    /** A fresh object of the class with the stored fields of objectId. */
    static AVObject load(String className, String objectId) {
        AVObject object = "_User".equals(className) ? new AVUser() : new AVObject(className);
        object.objectId = objectId;
        object.reload();
        return object;
    }

    static Map<String, Map<String, Object>> table(String className) {
        Map<String, Map<String, Object>> table = store.get(className);
        if (table == null) {
            table = new HashMap<String, Map<String, Object>>();
            store.put(className, table);
        }
        return table;
    }

    void reload() {
        Map<String, Object> stored = table(className).get(objectId);
        fields.clear();
        if (stored != null) {
            fields.putAll(stored);
        }
    }

    void save() {
        if (objectId == null) {
            objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        }
        for (Object value : fields.values()) {
            if (value instanceof AVFile) {
                ((AVFile) value).upload();
            }
        }
        table(className).put(objectId, new HashMap<String, Object>(fields));
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public boolean containsKey(String key) {
        return fields.containsKey(key);
    }

    public String getObjectId() {
        return objectId;
    }

    public String getString(String key) {
        Object value = fields.get(key);
        return value == null ? null : value.toString();
    }

    public Number getNumber(String key) {
        return (Number) fields.get(key);
    }

    public int getInt(String key) {
        Number value = getNumber(key);
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(fields.get(key));
    }

    public Date getDate(String key) {
        return (Date) fields.get(key);
    }

    public AVFile getAVFile(String key) {
        return (AVFile) fields.get(key);
    }

    public void saveInBackground() {
        // Saves synchronously before returning; LeanCloud saves on a background thread.
        save();
    }

    public void saveInBackground(final SaveCallback callback) {
        // The object is also written to the store before this returns; only the callback waits for
        // the main looper, and it never gets an error.
        save();
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(null);
            }
        });
    }

    public void fetchInBackground(final GetCallback<AVObject> callback) {
        // The lookup and reload happen at call time rather than in the background; a missing
        // objectId yields code 101 and a null object.
        final AVException e = table(className).containsKey(objectId) ? null : new AVException(101, "Object not found.");
        if (e == null) {
            reload();
        }
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e == null ? AVObject.this : null, e);
            }
        });
    }

    public void fetchIfNeededInBackground(final GetCallback<AVObject> callback) {
        if (fields.isEmpty()) {
            fetchInBackground(callback);
        } else {
            AVOSCloud.post(new Runnable() {
                public void run() {
                    callback.done(AVObject.this, null);
                }
            });
        }
    }

    public int describeContents() {
        return 0;
    }

    /** Only the class name and objectId travel; the receiving side reads the fields from the store. */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        dest.writeString(objectId);
    }

    public static final Creator<AVObject> CREATOR = new Creator<AVObject>() {
        public AVObject createFromParcel(Parcel source) {
            return load(source.readString(), source.readString());
        }

        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };
}
