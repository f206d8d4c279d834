/* Stand-in for the app's cloud backend (LeanCloud's Android SDK is not served here): an in-memory store. */
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {

    private final String className;
    private final Map<String, Object> equalTo = new HashMap<String, Object>();
    private String ascendingKey;

    public AVQuery(String className) {
        this.className = className;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, value);
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        ascendingKey = key;
        return this;
    }

    /** Numbers are compared by value, so an int -1 matches a stored long -1. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /** A class that was never saved does not exist, and a query on it fails. */
    @SuppressWarnings("unchecked")
    List<T> find() throws AVException {
        if (!AVObject.store.containsKey(className)) {
            throw new AVException(101, "Class or object doesn't exists.");
        }
        List<T> results = new ArrayList<T>();
        // No limit applies: every match is returned, while LeanCloud caps a query without a limit
        // at 100.
        for (Map.Entry<String, Map<String, Object>> row : AVObject.table(className).entrySet()) {
            boolean matches = true;
            for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
                matches &= same(row.getValue().get(condition.getKey()), condition.getValue());
            }
            if (matches) {
                results.add((T) AVObject.load(className, row.getKey()));
            }
        }
        if (ascendingKey != null) {
            Collections.sort(results, new Comparator<T>() {
                public int compare(T a, T b) {
                    Object x = a.fields.get(ascendingKey), y = b.fields.get(ascendingKey);
                    if (x instanceof Number && y instanceof Number) {
                        return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                    }
                    return String.valueOf(x).compareTo(String.valueOf(y));
                }
            });
        }
        return results;
    }

    public void findInBackground(final FindCallback<T> callback) {
        List<T> found = null;
        AVException error = null;
        try {
            // The query runs before findInBackground returns; only the callback is deferred to the
            // main looper, unlike LeanCloud's background query.
            found = find();
        } catch (AVException e) {
            error = e;
        }
        final List<T> results = found;
        final AVException e = error;
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(results, e);
            }
        });
    }

    public void getFirstInBackground(final GetCallback<T> callback) {
        findInBackground(new FindCallback<T>() {
            public void done(List<T> list, AVException e) {
                if (e == null && list.isEmpty()) {
                    e = new AVException(101, "Object not found.");
                }
                callback.done(e == null ? list.get(0) : null, e);
            }
        });
    }
}
