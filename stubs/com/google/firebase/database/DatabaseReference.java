// Part of the in-memory replacement for the Firebase Realtime Database: a '/'-separated path in
// the one tree. Callbacks come on the main looper.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public void setValue(Object value, final CompletionListener listener) {
        db.write(path, value);
        db.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The error is always null here; the real listener gets a DatabaseError when
                    // the server refuses the write.
                    listener.onComplete(null, DatabaseReference.this);
                }
            }
        });
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.postSnapshot(path, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(path, listener);
        db.postSnapshot(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(db, path);
    }

    @Override
    public String toString() {
        return "/" + path;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }
}
