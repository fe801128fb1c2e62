/*
 * Stand-in for Cloud Firestore, which Maven Central does not serve: a working in-memory store of
 * documents by path ("collection/doc/collection/doc"). Like the real service it gives numbers
 * back as Long and Double and fills server timestamps when a document is set.
 */
package com.google.firebase.firestore;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    /** Every document's data, by path, in path order. */
    final Map<String, Map<String, Object>> documents = new TreeMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
