/* Stand-in for Cloud Firestore: see FirebaseFirestore. */
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore store, String path) {
        super(store, path, Long.MAX_VALUE);
    }

    public DocumentReference document(String id) {
        // Ids are joined unchecked; the real method rejects invalid paths.
        return new DocumentReference(store, path + "/" + id);
    }
}
