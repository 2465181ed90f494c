/*
 * Reconciles local categories and bills with the Firestore copy in one blocking pass, driven by a
 * summary whose categorySummary and billSummary JSON strings map each ID to its last updated time.
 * Sync first pulls categories, then bills, fetching any entry whose summary time is newer than the
 * local one or that has no local row, and deletes clean local rows whose IDs are missing from the
 * summary. It then pushes dirty rows in four ordered phases: category updates, category deletions,
 * bill updates and bill deletions. Each phase writes in chunks, one Firestore transaction per
 * chunk, and each transaction also rewrites the shared summary document. Categories still used by
 * bills are deleted last, once bill deletions are done.
 */
package com.alrirel.billpaymentreminder.core;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.data.ItemCategory;
import com.alrirel.billpaymentreminder.data.Summary;
import com.alrirel.billpaymentreminder.util.GlobalDefs;
import com.alrirel.billpaymentreminder.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirestoreSync {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationEx.class);

    /**
     * Runs every step in sequence on the calling thread and either finishes or throws; steps
     * already applied before a failure are not rolled back, so a later call starts from whatever
     * local state was left.
     */
    public static void sync () throws Exception {
        LOGGER.info("Starting sync");

        String userEmail = ApplicationEx.getUserEmail();
        // Checked before the try block, so this message reaches the caller as is instead of being
        // wrapped by the outer catch.
        if (userEmail == null || userEmail.isEmpty()) {
            LOGGER.info("Unable to synchronize. User not logged in");
            throw new Exception("Unable to synchronize. User not logged in");
        }

        try {
            // Sync category updates from server to local
            Summary summary =  ApplicationEx.getInstance().mDBHelper.getSummary();
            // A null summary or an empty categorySummary yields null here, which leaves
            // categoryUpdateMap empty; every clean local category is then absent from the map and
            // becomes a deletion candidate below.
            JSONObject categorySummary = android.text.TextUtils.isEmpty(summary == null ? null : summary.categorySummary)? null : new JSONObject(summary.categorySummary);
            Map<Long, Long> categoryUpdateMap = new HashMap<>();
            if (categorySummary != null) {
                List<String> keys = new ArrayList<>();
                // Keys are ID strings parsed with Long.parseLong; a non-numeric key throws
                // NumberFormatException, which ends the sync through the outer catch.
                categorySummary.keys().forEachRemaining(keys::add);
                for (String key : keys) {
                    categoryUpdateMap.put(Long.parseLong(key), categorySummary.getLong(key));
                }
            }
            List<Long> categoryIdsToFetch = new ArrayList<>();
            for (Map.Entry<Long, Long> categoryUpdate : categoryUpdateMap.entrySet()) {
                // The key is narrowed with longToInt, so an ID outside the int range is looked up
                // as -1.
                ItemCategory itemCategory = ApplicationEx.getInstance().mDBHelper.getItemCategory(longToInt(categoryUpdate.getKey()), true);
                // This pairing is resolved without a fetch or a push: the dirty flag is cleared
                // locally only when both timestamps equal exactly INITIAL_LAST_UPDATED_TIME and
                // the category is not deleted.
                if (itemCategory != null && itemCategory.mDirty && !itemCategory.mIsDeleted
                        && categoryUpdate.getValue().equals(DatabaseHelper.INITIAL_LAST_UPDATED_TIME) && itemCategory.mLastUpdatedTime == DatabaseHelper.INITIAL_LAST_UPDATED_TIME) {
                    // Ignore this categories.
                    itemCategory.mDirty = false;
                    ApplicationEx.getInstance().mDBHelper.updateCategory(itemCategory, false, false);
                } else if (itemCategory == null || itemCategory.mLastUpdatedTime - categoryUpdate.getValue() < 0) {
                    categoryIdsToFetch.add(categoryUpdate.getKey());
                }
            }
            LOGGER.info("Categories to fetch: {}, remote categories: {}", categoryIdsToFetch.size(), categoryUpdateMap.size());
            if (categoryIdsToFetch.size() > 0) {
                // Each returned category is inserted when the same lookup finds no local row, and
                // otherwise overwrites the local row; the false flags match the other writes in
                // this file that come from the server.
                List<ItemCategory> itemCategories = ApplicationEx.getInstance().mDBHelper.getCategories(categoryIdsToFetch);
                for (ItemCategory itemCategory : itemCategories) {
                    if (ApplicationEx.getInstance().mDBHelper.getItemCategory(itemCategory.mID, true) == null) {
                        ApplicationEx.getInstance().mDBHelper.insertCategory(itemCategory, false, false, false);
                        LOGGER.info("Category {}:{} inserted while syncing", itemCategory.mID, itemCategory.mName);
                    } else {
                        ApplicationEx.getInstance().mDBHelper.updateCategory(itemCategory, false, false);
                        LOGGER.info("Category {}:{} updated while syncing", itemCategory.mID, itemCategory.mName);
                    }
                }
            }

            // Do explicit deletion of locally non deleted, but remotely deleted categories (except when local items refer them)
            List<Integer> retryDeletingCategoriesIds = new ArrayList<>();
            LOGGER.info("Deleting remotely deleted categories");
            // Only clean categories are considered, so a local category that has not been pushed
            // yet is not removed merely because the server does not list it.
            for (ItemCategory itemCategory : ApplicationEx.getInstance().mDBHelper.getAllNonDirtyCategories()) {
                // The cast to long is required: the map keys are Long, and an int would box to
                // Integer, which never equals a Long, so containsKey would always be false.
                if (!categoryUpdateMap.containsKey((long) itemCategory.mID)) {
                    if (!ApplicationEx.getInstance().mDBHelper.isCategoryUsed(itemCategory.mID)) {
                        LOGGER.info("Deleting remotely deleted category " + itemCategory.mID);
                        ApplicationEx.getInstance().mDBHelper.deleteItemCategory(itemCategory.mID);
                    } else {
                        // Categories still used by local bills are kept for now and retried at the
                        // end, after remotely deleted bills have been removed and may have
                        // released them.
                        retryDeletingCategoriesIds.add(itemCategory.mID);
                    }
                }
            }

            // Sync bill updates from server to local
            JSONObject billSummary = android.text.TextUtils.isEmpty(summary == null ? null : summary.billSummary)? null : new JSONObject(summary.billSummary);
            Map<Long, Long> billUpdateMap = new HashMap<>();
            if (billSummary != null) {
                List<String> keys = new ArrayList<>();
                billSummary.keys().forEachRemaining(keys::add);
                for (String key : keys) {
                    billUpdateMap.put(Long.parseLong(key), billSummary.getLong(key));
                }
            }
            List<Long> billIdsToFetch = new ArrayList<>();
            for (Map.Entry<Long, Long> billUpdate : billUpdateMap.entrySet()) {
                // Same decision as for categories, but without the initial-time special case: a
                // missing local bill or an older local time puts the ID on the fetch list.
                Item item = ApplicationEx.getInstance().mDBHelper.findItem(longToInt(billUpdate.getKey()));
                if (item == null || item.mLastUpdatedTime - billUpdate.getValue() < 0) {
                    billIdsToFetch.add(billUpdate.getKey());
                }
            }
            LOGGER.info("Bills to fetch: {}, remote bills: {}", billIdsToFetch.size(), billUpdateMap.size());
            if (billIdsToFetch.size() > 0) {
                List<Item> items = ApplicationEx.getInstance().mDBHelper.getItems(billIdsToFetch);
                LOGGER.info("Bills fetched. count: {}", items.size());
                for (Item item : items) {
                    // Category can be null.
                    // A locally deleted category is restored so that the bill can refer to it.
                    ItemCategory category = ApplicationEx.getInstance().mDBHelper.getItemCategory(item.mCategoryId, true);
                    if (category != null) {
                        if (category.mIsDeleted) {
                            category.mIsDeleted = false;
                            // The restore is marked clean so that it is not pushed back to the
                            // server as a local change.
                            category.mDirty = false;
                            ApplicationEx.getInstance().mDBHelper.updateCategory(category, false, false);
                        }
                        item.mCategory = category;
                    }

                    // When no local category was found and the fetched bill carries none either,
                    // the bill is skipped and logged; it stays on the fetch list at the next sync
                    // because no local row was written.
                    if (item.mCategory != null) {
                        if (ApplicationEx.getInstance().mDBHelper.findItem(item.mID) == null) {
                            ApplicationEx.getInstance().mDBHelper.insertItem(item, false, false, false);
                            LOGGER.info("Item {} inserted while syncing", item.mID);
                        } else {
                            ApplicationEx.getInstance().mDBHelper.updateItem(item, false, false, false);
                            LOGGER.info("Item {} updated while syncing", item.mID);
                        }
                    } else {
                        LOGGER.warn("Category of the fetched bill not found locally. Not inserting item. Category: {}, item: {}", item.mCategoryId, item.mID);
                    }
                }
            }

            // Do explicit deletion of locally non dirty, but remotely deleted bills
            LOGGER.info("Deleting remotely deleted items");
            for (Item localItem : ApplicationEx.getInstance().mDBHelper.getAllNonDirtyItems()) {
                // Uses the same long cast as the category check; only clean bills are deleted, so
                // a local bill still waiting to be pushed survives its absence from the summary.
                if (!billUpdateMap.containsKey((long) localItem.mID)) {
                    LOGGER.info("Deleting remotely deleted bill {}", localItem.mID);
                    ApplicationEx.getInstance().mDBHelper.deleteItem(localItem);
                }
            }

            // Push local changes of dirty categories and bills to server
            List<ItemCategory> dirtyCategories = ApplicationEx.getInstance().mDBHelper.getAllDirtyCategories();
            List<Item> dirtyItems = ApplicationEx.getInstance().mDBHelper.getAllDirtyItems();
            // Local changes are only pushed after the pull, so what is pushed is judged against
            // the summary already read above.
            if (dirtyCategories.size() > 0 || dirtyItems.size() > 0) {
                // Split dirty categories into updates and deletions
                List<ItemCategory> itemCategoriesUpdated = new ArrayList<>();
                // Records which category IDs are already queued, so that the check further down
                // does not add the same category twice when several dirty bills share it.
                List<Integer> updatedCategoryIds = new ArrayList<>();
                List<ItemCategory> itemCategoriesDeleted = new ArrayList<>();
                for (ItemCategory dirtyItemCategory : dirtyCategories) {
                    if (dirtyItemCategory.mIsDeleted) {
                        itemCategoriesDeleted.add(dirtyItemCategory);
                    } else {
                        itemCategoriesUpdated.add(dirtyItemCategory);
                        updatedCategoryIds.add(dirtyItemCategory.mID);
                    }
                }

                List<Item> billsUpdated = new ArrayList<>();
                List<Item> billsDeleted = new ArrayList<>();
                for (Item dirtyItem : dirtyItems) {
                    if (dirtyItem.mIsDeleted) {
                        billsDeleted.add(dirtyItem);
                    } else {
                        billsUpdated.add(dirtyItem);

                        // Push the bill's category too when it is neither on the server nor already being pushed
                        if (dirtyItem.mCategory != null
                                && !categoryUpdateMap.containsKey((long) dirtyItem.mCategory.mID)
                                && !updatedCategoryIds.contains(dirtyItem.mCategory.mID)) {
                            LOGGER.info("Locally updated bill has remotely non existing, locally non dirty category. Explicitly adding the category as updated. Category ID: {}", dirtyItem.mCategory.mID);
                            ApplicationEx.getInstance().mDBHelper.updateCategory(dirtyItem.mCategory, true, true);
                            itemCategoriesUpdated.add(dirtyItem.mCategory);
                            updatedCategoryIds.add(dirtyItem.mCategory.mID);
                        }
                    }
                }

                LOGGER.info("Updating firestore with local updates. Updated categories: {}, deleted categories: {}, updated bills: {}, deleted bills: {}", itemCategoriesUpdated.size(), itemCategoriesDeleted.size(), billsUpdated.size(), billsDeleted.size());
                LOGGER.info("Updating category updates/additions. {}", itemCategoriesUpdated.size());
                // Utils.chunkify is given 100, and each resulting chunk is written in its own
                // transaction, together with one rewrite of the summary document.
                List<List<ItemCategory>> chunkedList = Utils.chunkify(itemCategoriesUpdated, 100);
                for (List<ItemCategory> chunk : chunkedList) {
                    // Update server with local category changes
                    Task<Object> runTransactionTask = FirebaseFirestore.getInstance().runTransaction(transaction -> {
                        try {
                            // The summary is read inside the transaction and its entries are
                            // merged with this chunk, so entries written by other writers since
                            // the pull are kept instead of being replaced.
                            DocumentSnapshot summarySnapshot = transaction.get(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_SUMMARY).document(GlobalDefs.SUMMARY_DOC_KEY));
                            Summary remoteSummary = summarySnapshot.toObject(Summary.class);
                            if (remoteSummary == null) {
                                remoteSummary = new Summary();
                            }

                            // An absent summary document or an empty categorySummary starts from
                            // an empty JSON object, so the first push creates the summary.
                            JSONObject remoteCategorySummary = android.text.TextUtils.isEmpty(remoteSummary.categorySummary)? new JSONObject() : new JSONObject(remoteSummary.categorySummary);
                            for (ItemCategory itemCategory : chunk) {
                                transaction.set(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_CATEGORIES).document(String.valueOf(itemCategory.mID)), itemCategory);
                                // The summary gets the category's mLastUpdatedTime, the same value
                                // that a later pull compares against the local time to decide
                                // whether to fetch.
                                remoteCategorySummary.put(String.valueOf(itemCategory.mID), itemCategory.mLastUpdatedTime);
                            }
                            remoteSummary.categorySummary = remoteCategorySummary.toString();

                            transaction.set(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_SUMMARY).document(GlobalDefs.SUMMARY_DOC_KEY), remoteSummary);

                            return null;
                        } catch (Exception e) {
                            LOGGER.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
                            // Any failure inside the function, including a JSON parse error, is
                            // rethrown as an ABORTED FirebaseFirestoreException so that the
                            // transaction fails instead of committing a partial chunk.
                            throw new FirebaseFirestoreException(e.getLocalizedMessage(), FirebaseFirestoreException.Code.ABORTED);
                        }
                    });
                    // The local flags below are cleared only after this call returns; if it
                    // throws, the outer catch is reached first, and that chunk and every later one
                    // stay dirty.
                    Utils.awaitFutureCompletion(runTransactionTask);

                    // Transaction successful. Update local to say commit success.
                    for (ItemCategory itemCategory : chunk) {
                        // Clearing mDirty marks the row as matching the server, so the next sync
                        // no longer pushes it and can delete it if the ID later disappears from
                        // the summary.
                        itemCategory.mDirty = false;
                        ApplicationEx.getInstance().mDBHelper.updateCategory(itemCategory, false, false);
                    }
                }

                LOGGER.info("Updating category deletions. {}", itemCategoriesDeleted.size());
                chunkedList = Utils.chunkify(itemCategoriesDeleted, 100);
                for (List<ItemCategory> chunk : chunkedList) {
                    Task<Object> runTransactionTask = FirebaseFirestore.getInstance().runTransaction(transaction -> {
                        try {
                            DocumentSnapshot summarySnapshot = transaction.get(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_SUMMARY).document(GlobalDefs.SUMMARY_DOC_KEY));
                            Summary remoteSummary = summarySnapshot.toObject(Summary.class);
                            if (remoteSummary == null) {
                                remoteSummary = new Summary();
                            }

                            JSONObject remoteCategorySummary = android.text.TextUtils.isEmpty(remoteSummary.categorySummary)? new JSONObject() : new JSONObject(remoteSummary.categorySummary);
                            for (ItemCategory itemCategory : chunk) {
                                transaction.delete(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_CATEGORIES).document(String.valueOf(itemCategory.mID)));
                                // Removing the ID from the summary is what makes other clients
                                // treat the category as remotely deleted when they compare their
                                // clean categories against it.
                                remoteCategorySummary.remove(String.valueOf(itemCategory.mID));
                            }
                            remoteSummary.categorySummary = remoteCategorySummary.toString();

                            transaction.set(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_SUMMARY).document(GlobalDefs.SUMMARY_DOC_KEY), remoteSummary);

                            return null;
                        } catch (Exception e) {
                            LOGGER.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
                            throw new FirebaseFirestoreException(e.getLocalizedMessage(), FirebaseFirestoreException.Code.ABORTED);
                        }
                    });
                    Utils.awaitFutureCompletion(runTransactionTask);

                    // Transaction successful. Update local to say commit success.
                    for (ItemCategory itemCategory : chunk) {
                        itemCategory.mDirty = false;
                        // Writes the row back with the dirty flag cleared, as in the update phase
                        // above.
                        ApplicationEx.getInstance().mDBHelper.updateCategory(itemCategory, false, false);
                    }
                }

                LOGGER.info("Updating item updates/additions. {}", billsUpdated.size());
                List<List<Item>> chunkedBillList = Utils.chunkify(billsUpdated, 100);
                for (List<Item> chunk : chunkedBillList) {
                    Task<Object> runTransactionTask = FirebaseFirestore.getInstance().runTransaction(transaction -> {
                        try {
                            DocumentSnapshot summarySnapshot = transaction.get(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_SUMMARY).document(GlobalDefs.SUMMARY_DOC_KEY));
                            Summary remoteSummary = summarySnapshot.toObject(Summary.class);
                            if (remoteSummary == null) {
                                remoteSummary = new Summary();
                            }

                            // Bill phases rewrite only billSummary; the categorySummary from the
                            // same snapshot is written back unchanged within the same transaction.
                            JSONObject remoteBillSummary = android.text.TextUtils.isEmpty(remoteSummary.billSummary)? new JSONObject() : new JSONObject(remoteSummary.billSummary);
                            for (Item item : chunk) {
                                transaction.set(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_BILLS).document(String.valueOf(item.mID)), item);
                                // Stores the bill's mLastUpdatedTime, which later pulls compare
                                // against each client's local time.
                                remoteBillSummary.put(String.valueOf(item.mID), item.mLastUpdatedTime);
                            }
                            remoteSummary.billSummary = remoteBillSummary.toString();

                            transaction.set(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_SUMMARY).document(GlobalDefs.SUMMARY_DOC_KEY), remoteSummary);

                            return null;
                        } catch (Exception e) {
                            LOGGER.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
                            throw new FirebaseFirestoreException(e.getLocalizedMessage(), FirebaseFirestoreException.Code.ABORTED);
                        }
                    });
                    Utils.awaitFutureCompletion(runTransactionTask);

                    // Transaction successful. Update local to say commit success.
                    for (Item item : chunk) {
                        item.mDirty = false;
                        // Writes the clean state back with the same flags used when a bill is
                        // updated from the server.
                        ApplicationEx.getInstance().mDBHelper.updateItem(item, false, false, false);
                    }
                }
                LOGGER.info("Updating item deletions. {}", billsDeleted.size());
                chunkedBillList = Utils.chunkify(billsDeleted, 100);
                for (List<Item> chunk : chunkedBillList) {
                    Task<Object> runTransactionTask = FirebaseFirestore.getInstance().runTransaction(transaction -> {
                        try {
                            DocumentSnapshot summarySnapshot = transaction.get(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_SUMMARY).document(GlobalDefs.SUMMARY_DOC_KEY));
                            Summary remoteSummary = summarySnapshot.toObject(Summary.class);
                            if (remoteSummary == null) {
                                remoteSummary = new Summary();
                            }

                            JSONObject remoteBillSummary = android.text.TextUtils.isEmpty(remoteSummary.billSummary)? new JSONObject() : new JSONObject(remoteSummary.billSummary);
                            for (Item item : chunk) {
                                transaction.delete(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_BILLS).document(String.valueOf(item.mID)));
                                // Once the ID is gone from billSummary, other clients delete their
                                // clean copy of the bill during their pull.
                                remoteBillSummary.remove(String.valueOf(item.mID));
                            }
                            remoteSummary.billSummary = remoteBillSummary.toString();

                            transaction.set(Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_SUMMARY).document(GlobalDefs.SUMMARY_DOC_KEY), remoteSummary);
                            return null;
                        } catch (Exception e) {
                            LOGGER.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
                            throw new FirebaseFirestoreException(e.getLocalizedMessage(), FirebaseFirestoreException.Code.ABORTED);
                        }
                    });
                    Utils.awaitFutureCompletion(runTransactionTask);

                    // Transaction successful. Update local to say commit success.
                    for (Item item : chunk) {
                        item.mDirty = false;
                        // The deleted bill stays as a local row with the dirty flag cleared; the
                        // clean-bill deletion above acts only on rows returned by
                        // getAllNonDirtyItems.
                        ApplicationEx.getInstance().mDBHelper.updateItem(item, false, false, false);
                    }
                }
            } else {
                LOGGER.info("No local changes to push to server");
            }

            // Runs after remote bill deletions, so a category whose last bill was deleted in that
            // step can now be removed; a category that is still used is only logged and is tried
            // again at the next sync.
            for (Integer retryDeletingCategoryId : retryDeletingCategoriesIds) {
                // Retry deleting remotely deleted categories that were still used by local bills
                if (!ApplicationEx.getInstance().mDBHelper.isCategoryUsed(retryDeletingCategoryId)) {
                    LOGGER.info("Deleting remotely deleted category when retrying. {}", retryDeletingCategoryId);
                    ApplicationEx.getInstance().mDBHelper.deleteItemCategory(retryDeletingCategoryId);
                } else {
                    LOGGER.info("Failed to delete remotely deleted category {} because there are local bills that refer this category", retryDeletingCategoryId);
                }
            }

            LOGGER.info("Sync successful");
        } catch (Throwable throwable) {
            LOGGER.warn("Exception occurred. {}", throwable.getLocalizedMessage(), throwable);
            throw new Exception("Unexpected error occurred. Please try again later. {}", throwable);
        }
    }

    /**
     * Narrows a summary ID to the int IDs used locally, returning -1 for values outside the int
     * range, e.g. 3000000000 is above 2147483647 and becomes -1, while 42 stays 42.
     */
    private static int longToInt(long longValue) {
        if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
            return -1;
        }

        return (int) longValue;
    }
}
