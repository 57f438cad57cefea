// Stand-in for Firebase Storage (firebase-storage is not served to this build): objects are files in a
// folder under the files directory of the current Application, so a new Application starts empty.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;

public class FirebaseStorage {
    static final String BUCKET = "storage.example";
    private static FirebaseStorage instance;

    final Application app;
    final File root;

    private FirebaseStorage(Application app) {
        this.app = app;
        root = new File(app.getFilesDir(), "firebase-storage");
    }

    public static synchronized FirebaseStorage getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
