/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this app: equality
 * filters over the documents of one collection.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    final String collectionPath;
    /** Field name and wanted value (already in stored form) of each whereEqualTo. */
    private final List<Map.Entry<String, Object>> filters;

    Query(String collectionPath, List<Map.Entry<String, Object>> filters) {
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    /**
     * Returns a new query that also requires the field to equal the value. Numbers compare by
     * value, so an int field matches a Long; a document without the field never matches.
     */
    public Query whereEqualTo(String field, Object value) {
        List<Map.Entry<String, Object>> newFilters = new ArrayList<>(filters);
        newFilters.add(new AbstractMap.SimpleImmutableEntry<>(field, DocumentMapper.toStoredValue(value)));
        return new Query(collectionPath, Collections.unmodifiableList(newFilters));
    }

    /**
     * Returns an already completed task with the matching documents of the collection itself,
     * not of its subcollections.
     */
    public Task<QuerySnapshot> get(Source source) {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (Map<String, Object> data : FirebaseFirestore.documentsIn(collectionPath)) {
            if (matches(data)) {
                documents.add(new DocumentSnapshot(data));
            }
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> filter : filters) {
            if (!data.containsKey(filter.getKey())
                    || !DocumentMapper.valuesEqual(data.get(filter.getKey()), filter.getValue())) {
                return false;
            }
        }
        return true;
    }
}
