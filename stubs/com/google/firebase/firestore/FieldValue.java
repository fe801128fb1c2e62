/* Stand-in for Cloud Firestore: see FirebaseFirestore. */
package com.google.firebase.firestore;

public class FieldValue {
    static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    /** Replaced by the time of the write when the document is set. */
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
