// Stand-in for Firebase Realtime Database's GenericTypeIndicator: names the type a caller wants
// back from DataSnapshot.getValue.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
