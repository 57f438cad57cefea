// Stand-in for Firebase Realtime Database's ServerValue (firebase-database is not served to this build):
// the placeholder is replaced by the current time when it is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
