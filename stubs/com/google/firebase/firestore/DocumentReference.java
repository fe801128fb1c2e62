/* Stand-in for Cloud Firestore: see FirebaseFirestore. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(store, path + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        // Completes at once from the in-memory map, where the real get reads from the server or
        // the cache asynchronously.
        return Tasks.forResult(new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), store.documents.get(path)));
    }

    /** Stores the data as the service does: whole numbers as Long, others as Double. */
    public Task<Void> set(Map<String, ?> data) {
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, ?> field : data.entrySet()) {
            Object value = field.getValue();
            // A server timestamp becomes the local clock's time here, not the server's.
            if (value == FieldValue.SERVER_TIMESTAMP) value = Timestamp.now();
            else if (value instanceof Integer || value instanceof Short || value instanceof Byte) value = ((Number) value).longValue();
            else if (value instanceof Float) value = ((Float) value).doubleValue();
            stored.put(field.getKey(), value);
        }
        store.documents.put(path, stored);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        store.documents.remove(path);
        return Tasks.forResult(null);
    }
}
