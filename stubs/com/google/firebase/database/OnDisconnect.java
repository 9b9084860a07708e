// Part of the in-memory replacement for the Firebase Realtime Database: a write queued until the
// client disconnects (FirebaseDatabase.goOffline).
package com.google.firebase.database;

public class OnDisconnect {

    private final FirebaseDatabase db;
    private final String path;

    OnDisconnect(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public void setValue(Object value) {
        db.queueDisconnectWrite(path, value);
    }

    public void cancel() {
        db.cancelDisconnectWrite(path);
    }
}
