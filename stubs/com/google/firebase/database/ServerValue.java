// Part of the in-memory replacement for the Firebase Realtime Database: a value written as
// TIMESTAMP is stored as the write's time in ms.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
