/*
 * Static helpers for UI feedback, Firestore paths, blocking on Play services Tasks, splitting
 * lists into chunks and copying files. The snackbar and dialog helpers catch any exception, log
 * it, and fall back to a toast or a null return. The awaitFutureCompletion overloads block the
 * calling thread on a monitor until completion listeners fire, then either throw a task's
 * exception or return the results. getFirestoreCollection nests each requested collection under
 * the current client's document in the clients collection.
 */
package com.alrirel.billpaymentreminder.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.Html;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.alrirel.billpaymentreminder.core.ApplicationEx;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    /**
     * Shows a message in a snackbar, falling back to a toast if that fails.
     */
    public static void showSnackbar(Activity activity, String message, boolean longDuration) {
        try {
            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                    Html.fromHtml("<font color=\"#ffffff\">" + message + "</font>"),
                    longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
            snackbar.show();
        } catch (Exception e) {
            LOGGER.warn("Failed to show snackbar " + message + ". " + e.getLocalizedMessage() + ". showing toast instead.", e);
            Toast.makeText(activity,
                    message,
                    longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like the String overload but resolves a string resource. The toast fallback passes the
     * resource id straight to Toast.
     */
    public static void showSnackbar(Activity activity, int message, boolean longDuration) {
        try {
            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                    Html.fromHtml("<font color=\"#ffffff\">" + activity.getString(message) + "</font>"),
                    longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
            snackbar.show();
        } catch (Exception e) {
            LOGGER.warn("Failed to show snackbar " + message + ". " + e.getLocalizedMessage() + ". showing toast instead.", e);
            Toast.makeText(activity,
                    message,
                    longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null instead of throwing when the dialog cannot be shown, so callers must null-check
     * the result before using it.
     */
    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        try {
            return ProgressDialog.show(context, title, message, indeterminate);
        } catch (Exception e) {
            LOGGER.warn("Failed to show progress dialog. {}", e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Any exception from dismiss, including a NullPointerException for a null dialog, is logged
     * and swallowed.
     */
    public static void safeDismissDialog(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            LOGGER.warn("Exception occurred when dismissing dialog. {}", e.getLocalizedMessage(), e);
        }
    }

    public static CollectionReference getFirestoreCollection(String collection) {
        // ApplicationEx.getClientId must be non-null, or requireNonNull throws a
        // NullPointerException. The resulting path is clients/{clientId}/{collection}.
        return FirebaseFirestore.getInstance().collection(GlobalDefs.COLLECTION_NAME_CLIENTS).document(Objects.requireNonNull(ApplicationEx.getClientId())).collection(collection);
    }

    public static <T> T awaitFutureCompletion(Task<T> futureTask) throws Throwable {
        final Object lock = new Object();
        final AtomicReference<Task<T>> taskResult = new AtomicReference<>(null);
        // The listener is registered while this thread holds the lock, so it cannot set the result
        // and notify before wait releases the lock. The while loop also absorbs spurious wakeups.
        synchronized (lock) {
            futureTask.addOnCompleteListener(task -> {
                synchronized (lock) {
                    // wake up the waiting thread
                    taskResult.set(task);
                    lock.notify();
                }
            });

            while (taskResult.get() == null) {
                //TODO: check if we need a timer here. we might be stuck in a deadloop here.
                lock.wait();
            }
        }
        Task<T> result = taskResult.get();
        Exception exception = result.getException();
        // A failed task's exception is rethrown to the caller as is.
        if (exception != null) {
            throw exception;
        }
        return result.getResult();
    }

    public static <T> List<T> awaitFutureCompletion(List<Task<T>> futureTasks) throws Throwable {
        final Object lock = new Object();
        final AtomicInteger finished = new AtomicInteger(0);
        // Each listener increments the shared counter under the lock, and the loop waits until the
        // count equals the number of tasks. An empty list skips the wait and returns an empty
        // list.
        synchronized (lock) {
            for (Task<T> futureTask : futureTasks) {
                futureTask.addOnCompleteListener(task -> {
                    synchronized (lock) {
                        finished.incrementAndGet();
                        lock.notify();
                    }
                });
            }

            while (finished.get() != futureTasks.size()) {
                //TODO: check if we need a timer here. we might be stuck in a deadloop here.
                lock.wait();
            }
        }

        List<T> results = new ArrayList<>();
        // Results are returned in input order. The first task in that order that did not succeed
        // aborts the method with that task's exception, even if later tasks succeeded.
        for (Task<T> result : futureTasks) {
            if (!result.isSuccessful()) {
                throw result.getException();
            }
            results.add(result.getResult());
        }
        return results;
    }

    public static <T> List<List<T>> chunkify(List<T> items, int chunkSize) {
        final List<List<T>> result = new ArrayList<>();
        // The count rounds up so a partial last chunk is kept. For example, 10 items with
        // chunkSize 4 give 3 chunks: [0,4), [4,8) and [8,10). Each chunk is a subList view backed
        // by items.
        final int numChunks = (int) Math.ceil((double) items.size() / chunkSize);
        for (int i = 0; i < numChunks; i++) {
            int startIndex = i * chunkSize;
            // The end index is clamped to the list size.
            int endIndex = Math.min(startIndex + chunkSize, items.size());
            result.add(items.subList(startIndex, endIndex));
        }
        return result;
    }

    public static String getSdCardDirectoryPath() {
        final File sdCardDirectory = ApplicationEx.getInstance().getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and in that case
        // this returns null too.
        return sdCardDirectory == null ? null : sdCardDirectory.getAbsolutePath();
    }

    public static void writeToFile(File from, OutputStream to) throws IOException {
        // Copies through a 1 MiB buffer. Only the input stream is closed here; the output stream
        // is left open and is not flushed by this method.
        byte[] buffer = new byte[1024 * 1024 * 1];

        try (BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(from))) {
            int count;
            // read returns -1 at end of file, which ends the loop.
            while ((count = fileIn.read(buffer)) > 0) {
                to.write(buffer, 0, count);
            }
        }
    }
}
