// Stand-in for Firebase Realtime Database's GenericTypeIndicator (firebase-database is not served to
// this build): an anonymous subclass carries the generic type to read a snapshot into.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {
    Type type() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
