/* Stand-in for Cloud Firestore: see FirebaseFirestore. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The documents of one collection in id order, at most limit of them. */
public class Query {
    final FirebaseFirestore store;
    final String path;
    private final long limit;

    Query(FirebaseFirestore store, String path, long limit) {
        this.store = store;
        this.path = path;
        this.limit = limit;
    }

    /**
     * Takes zero or a negative limit and then finds nothing, unlike Firestore, which throws for a
     * limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(store, path, limit);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : store.documents.entrySet()) {
            String key = document.getKey();
            if (found.size() < limit && key.startsWith(path + "/") && key.indexOf('/', path.length() + 1) < 0) {
                found.add(new DocumentSnapshot(key.substring(path.length() + 1), document.getValue()));
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
