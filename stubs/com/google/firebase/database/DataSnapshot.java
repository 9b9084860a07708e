// Part of the in-memory replacement for the Firebase Realtime Database: the value at a path when
// it was read; a node with children reads as a map.
package com.google.firebase.database;

public class DataSnapshot {

    private final String path;
    private final Object value;

    DataSnapshot(String path, Object value) {
        this.path = path;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "DataSnapshot { path = " + path + ", value = " + value + " }";
    }
}
