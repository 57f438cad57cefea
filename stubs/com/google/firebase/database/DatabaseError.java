// Stand-in for Firebase Realtime Database's error (firebase-database is not served to this build).
package com.google.firebase.database;

/**
 * Keeps just a message and a cause: there is no error code, and fromStatus drops its details.
 */
public class DatabaseError {
    private final String message;
    private final Throwable cause;

    private DatabaseError(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError("An exception was thrown: " + e.getMessage(), e);
    }

    public static DatabaseError fromStatus(String status, String reason, String details) {
        return new DatabaseError(reason != null ? reason : status, null);
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message, cause);
    }
}
