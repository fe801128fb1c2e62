/* Stand-in for Cloud Firestore: see FirebaseFirestore. */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.Map;

/** One document as read; data is null for a document that does not exist. */
public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    /**
     * Checks only a top-level key, unlike Firestore, where a dotted name such as "a.b" reaches a
     * nested field.
     */
    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public Boolean getBoolean(String field) {
        return data == null ? null : (Boolean) data.get(field);
    }

    public Long getLong(String field) {
        return data == null ? null : (Long) data.get(field);
    }

    public String getString(String field) {
        return data == null ? null : (String) data.get(field);
    }

    public Timestamp getTimestamp(String field) {
        return data == null ? null : (Timestamp) data.get(field);
    }
}
