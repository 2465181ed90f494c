/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: where a
 * read is served from.
 */
package com.google.firebase.firestore;

/**
 * The stand-in's in-memory store is both server and cache, so every source reads the same data.
 */
public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
