/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: marks the
 * members that are not stored.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field marked with this is neither written to nor read from a document. The stand-in maps
 * fields only, so on a method it has no effect.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Exclude {
}
