/*
 * Shared constant names: Firestore collection and document keys used to build client-scoped paths,
 * and log file names, where the backup name is the log name with ".bak" appended.
 */
package com.alrirel.billpaymentreminder.util;

public class GlobalDefs {

    public static final String COLLECTION_NAME_CLIENTS = "clients";
    public static final String COLLECTION_NAME_BILLS = "bills";
    public static final String COLLECTION_NAME_CATEGORIES = "categories";
    public static final String COLLECTION_NAME_SUMMARY = "summary";
    public static final String SUMMARY_DOC_KEY = "summary";

    public static final String LOG_FILE_NAME = "app.log";
    public static final String LOG_FILE_BACKUP_NAME = LOG_FILE_NAME + ".bak";
    public static final String LOG_FILE_CREATED_TIME = "LOG_FILE_CREATED_TIME";
}
