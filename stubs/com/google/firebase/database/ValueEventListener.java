// Stand-in for Firebase Realtime Database's value listener (firebase-database is not served to this build).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
