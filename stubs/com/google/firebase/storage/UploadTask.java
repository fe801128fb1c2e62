/* Stand-in for Firebase Storage: see FirebaseStorage. */
package com.google.firebase.storage;

public class UploadTask {
    /** The state of a finished upload. */
    public static class TaskSnapshot {
    }
}
