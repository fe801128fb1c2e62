/* Stand-in for Firebase's Timestamp (Firebase is not served by Maven Central): seconds since 1970. */
package com.google.firebase;

public class Timestamp {
    private final long seconds;

    public Timestamp(long seconds) {
        this.seconds = seconds;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis() / 1000);
    }

    public long getSeconds() {
        return seconds;
    }
}
