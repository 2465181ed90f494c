/*
 * Keeps the app's bills (rows of the item table) and categories in a local SQLite database, and
 * reads some of the same records back from Firestore collections on the server. SQLiteOpenHelper
 * calls onCreate or onUpgrade, which build both tables, seed default categories into an empty
 * category table and add the last_updated_time and dirty columns. Insert and update methods
 * flatten an Item or ItemCategory into ContentValues, and the unpack methods turn cursor rows back
 * into objects; an item is built only when its category row exists and is not deleted. Several
 * write paths set dirty to 1 or take a flag for it, and the dirty and non-dirty queries split rows
 * on that flag. Static export copies the database file into app storage and offers to share it,
 * while import overwrites the file and falls back first to a backup copy, then to a new empty
 * database.
 */
package com.alrirel.billpaymentreminder.core;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.data.ItemCategory;
import com.alrirel.billpaymentreminder.data.Summary;
import com.alrirel.billpaymentreminder.util.GlobalDefs;
import com.alrirel.billpaymentreminder.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseHelper.class);

    /**
     * getDbFile resolves this name in the app's database directory, and both export and import
     * copy that file byte for byte.
     */
    private static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for older files; onUpgrade only
     * handles old versions 1 and 2.
     */
    private static final int DB_VERSION = 3;

    /**
     * Used by getItemCategoriesInOrder: only non-deleted categories, sorted by the ordering column
     * in ascending order.
     */
    private static final String QUERY_CATEGORY_ALL = "select * from category where deleted=0 order by ordering;";
    /**
     * Written into last_updated_time of every existing item and category row during the V3
     * upgrade.
     */
    public static final long INITIAL_LAST_UPDATED_TIME = 1680577463000L;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    /**
     * A fresh install gets the tables and seed rows first, then upgradeV3 adds the sync columns,
     * so a new database ends up with the same columns as an upgraded one.
     */
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
        upgradeV3(db);
    }

    /**
     * createDatabase runs first: CREATE TABLE IF NOT EXISTS leaves existing tables as they are,
     * and it seeds categories only when none exist. Old versions 1 and 2 then get the V3 columns;
     * any other old version is only logged.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createDatabase(db);

        switch (oldVersion) {
            case 1:
            case 2:
                upgradeV3(db);
                break;
            default:
                // should not get here
                LOGGER.warn("onUpgrade() with unknown oldVersion {}", oldVersion);
        }
    }

    /**
     * Overriding replaces SQLiteOpenHelper's default, which throws when the file's version is
     * higher than DB_VERSION; here the newer file is simply opened as is.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing to do here, downgrades are ignored
    }

    /**
     * Create database on create/update
     * @param db
     */
    public void createDatabase(SQLiteDatabase db) {

        // The custom_int, custom_float, custom_blob and custom_string_2 columns are not read or
        // written by this class; custom_string holds nothing for categories either.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS category ("+
            "id INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL,"+
            "name TEXT  NOT NULL,"+
            "type INT DEFAULT '0' NOT NULL,"+
            "icon TEXT  NOT NULL,"+
            "color TEXT  NOT NULL,"+
            "enabled int  NOT NULL,"+
            "custom int  NOT NULL,"+
            "ordering int  NOT NULL," +
            "last_update DATETIME DEFAULT 'NULL' NULL, " +
            "deleted INTEGER DEFAULT '0' NULL, " +
            "custom_int INTEGER  NULL, "+
            "custom_float FLOAT  NULL, "+
            "custom_string TEXT  NULL, "+
            "custom_blob BLOB  NULL, "+
            "custom_string_2 TEXT  NULL"+
            ");"
        );

        // custom_string carries the item's alarm time (see setItemContentValues and unpackItem),
        // and repeat_parent defaults to -1, the value removeRepeatParent treats as having no
        // parent.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS item ("+
            "id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"+
            "value BIG FLOAT  NOT NULL,"+
            "category_id INT  NOT NULL," +
            "date DATE  NULL, " +
            "note TEXT  NULL," +
            "repeat_type INTEGER DEFAULT '0' NOT NULL, " +
            "reminder_type INTEGER DEFAULT '0' NOT NULL, " +
            "attachment TEXT  NULL, " +
            "payee TEXT  NULL," +
            "due_date TIMESTAMP  NULL,"+
            "paid_date TIMESTAMP  NULL,"+
            "deleted INTEGER DEFAULT '0' NULL,"+
            "is_income INTEGER DEFAULT '0' NULL,"+
            "custom_int INTEGER  NULL," +
            "custom_float FLOAT  NULL," +
            "custom_string TEXT  NULL," +
            "custom_blob BLOB  NULL," +
            "custom_string_2 TEXT  NULL," +
            "repeat_parent INTEGER DEFAULT '-1' NULL" +
            ");"
        );

        // COUNT always yields one row, so the loop body runs once, and the 27 seed rows go in only
        // when that count is 0. The VALUES lists are positional, one value per column in the
        // CREATE TABLE order above: explicit ids and ordering 1 to 27, type 2, color '-1', enabled
        // 1, custom 0, deleted 0.
        Cursor cursor = db.rawQuery("SELECT COUNT(id) FROM category", null);
        // insert default categories if there are no categories yet
        while (cursor.moveToNext()) {
            if (cursor.getInt(0) == 0) {
                // inserting default categories
                db.execSQL("INSERT INTO category VALUES(1,'Rent',2,'rent','-1',1,0,1,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(2,'Credit Card',2,'credit_card','-1',1,0,2,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(3,'Loans',2,'loan','-1',1,0,3,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(4,'Mobile Phone',2,'mobile_phone','-1',1,0,4,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(5,'Telephone',2,'telephone','-1',1,0,5,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(6,'Electricity',2,'electricity','-1',1,0,6,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(7,'Water Bill',2,'water_bill','-1',1,0,7,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(8,'Utilities',2,'utilities','-1',1,0,8,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(9,'Accommodation',2,'accomodation','-1',1,0,9,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(10,'Education',2,'education','-1',1,0,10,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(11,'Transport',2,'transport','-1',1,0,11,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(12,'Insurance',2,'insurance','-1',1,0,12,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(13,'Internet',2,'internet','-1',1,0,13,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(14,'Television',2,'television','-1',1,0,14,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(15,'Childcare',2,'childcare','-1',1,0,15,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(16,'Tax',2,'tax','-1',1,0,16,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(17,'Sports',2,'sports','-1',1,0,17,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(18,'Food',2,'food','-1',1,0,18,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(19,'Household',2,'household','-1',1,0,19,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(20,'Investment',2,'investment','-1',1,0,20,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(21,'Gift',2,'gift','-1',1,0,21,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(22,'Clothing',2,'clothing','-1',1,0,22,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(23,'Personal',2,'personal','-1',1,0,23,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(24,'Hobbies',2,'hobbies','-1',1,0,24,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(25,'Pets',2,'pets','-1',1,0,25,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(26,'Cinema',2,'cinema','-1',1,0,26,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
                db.execSQL("INSERT INTO category VALUES(27,'Other',2,'other','-1',1,0,27,'''NULL''',0,NULL,NULL,NULL,NULL,NULL);");
            }
        }

        cursor.close();
    }

    /**
     * Only the item table is checked for last_updated_time, and the category table is assumed to
     * be in the same state. Returning early when the column exists lets onCreate and onUpgrade
     * both call this without a duplicate ALTER TABLE failing. Existing rows get the fixed initial
     * time and dirty = 1, so every older row shows up in the dirty queries.
     */
    private void upgradeV3(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM item", null);
        int lastUpdatedTimeIdx = cursor.getColumnIndex("last_updated_time");
        if (lastUpdatedTimeIdx >= 0) {
            cursor.close();
            LOGGER.warn("Database is already upgraded to V3");
            return;
        }
        cursor.close();
        LOGGER.info("Upgrading to V3");
        db.execSQL("ALTER TABLE item ADD last_updated_time INTEGER;");
        db.execSQL("ALTER TABLE item ADD dirty INTEGER;");
        // The number is concatenated as quoted text, but the column has INTEGER affinity, so
        // SQLite stores it as an integer.
        db.execSQL("UPDATE item SET last_updated_time = '" + INITIAL_LAST_UPDATED_TIME + "';");
        db.execSQL("UPDATE item SET dirty = 1;");
        db.execSQL("ALTER TABLE category ADD last_updated_time INTEGER;");
        db.execSQL("ALTER TABLE category ADD dirty INTEGER;");
        db.execSQL("UPDATE category SET last_updated_time = '" + INITIAL_LAST_UPDATED_TIME + "';");
        db.execSQL("UPDATE category SET dirty = 1;");
    }

    /***
     *
     * Backup/import/export methods
     *
     */
    public static File getDbFile() {
        // Only a path is returned; getDatabasePath does not create the file, so it may not exist
        // yet.
        return ApplicationEx.getInstance().getDatabasePath(DATABASE_NAME);
    }

    /**
     * Order of steps: check the app's external files directory, check the database path, copy the
     * file under a timestamped name, then show a dialog with the path and a share button. Failed
     * checks show a toast and return without throwing, while I/O errors from the copy reach the
     * caller. The context is used for toasts, an AlertDialog and startActivity, so it must be able
     * to show a dialog.
     */
    public static void exportDatabase(final Context context) throws Exception {
        File dir = ApplicationEx.getInstance().getExternalFilesDir(null);
        if (dir == null || dir.getAbsolutePath().isEmpty()) {
            String error = context.getString(R.string.unable_to_save_backup_file_in_storage);
            int errorId;
            if (dir == null) {
                errorId = R.string.cannot_find_storage_directory;
            } else {
                errorId = R.string.cannot_find_storage_directory_path;
            }
            String rootError;
            // Storage state is checked before the directory error is chosen: when external storage
            // is not mounted, that fixed text replaces the resource message about the directory.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                rootError = "External storage is not mounted";
            } else {
                rootError = context.getString(errorId);
            }
            error += rootError;
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            return;
        }
        File dbFile = getDbFile();
        if (dbFile == null || dbFile.getAbsolutePath().isEmpty()) {
            Toast.makeText(context, R.string.cannot_find_database_file, Toast.LENGTH_SHORT).show();
            return;
        }

        // The name has minute resolution and no extension, so a second export within the same
        // minute reuses the name and FileOutputStream truncates the earlier backup.
        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date());
        String exportFileName = "bills_reminder_backup_" + date;

        File file = new File(dir, exportFileName);

        try (FileInputStream fromFileIS = new FileInputStream(dbFile);
             FileOutputStream toFileOS = new FileOutputStream(file)) {
            FileChannel fromChannel = fromFileIS.getChannel();
            FileChannel toChannel = toFileOS.getChannel();
            // The whole file is copied from position 0, so the backup matches the database file as
            // it is on disk at that moment. Both streams close even when the copy fails.
            toChannel.transferFrom(fromChannel, 0, fromChannel.size());
        }

        // show dialog here
        File sdcardDir = Environment.getExternalStorageDirectory();
        // This only affects the message text: a path under external storage is shown with that
        // root replaced by SDCard, for example /storage/emulated/0/Android/data/app/files becomes
        // SDCard/Android/data/app/files.
        String sdcardPath = sdcardDir == null ? null : sdcardDir.getAbsolutePath();
        String dirPath = dir.getAbsolutePath();
        if (sdcardPath != null && dir.getAbsolutePath().startsWith(sdcardPath)) {
            dirPath = "SDCard" + dirPath.substring(sdcardPath.length());
        }
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
        dlgAlert.setTitle(R.string.export_successful);
        dlgAlert.setMessage(context.getString(R.string.file_saved_to) + dirPath + "/" + exportFileName);
        dlgAlert.setNegativeButton(R.string.close, null);
        dlgAlert.setPositiveButton(R.string.share, (dialog, which) -> {
            try {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                share.setType("file/*");
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // To avoid FileUriExposedException when sharing a file:// URI through the intent
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                context.startActivity(Intent.createChooser(share, context.getString(R.string.share)));
            } catch (Exception e) {
                Toast.makeText(context, R.string.failed_to_share_exported_file, Toast.LENGTH_SHORT).show();
                LOGGER.warn("Failed to share file. {}", e.getLocalizedMessage(), e);
            }
        });
        dlgAlert.create().show();
    }

    /**
     * Returns true only when the copied file opens and its item table can be queried. On false,
     * the database is the restored backup or, if that fails too, whatever createDatabase could
     * build. copyFile closes inFile in every path that reaches it.
     */
    public boolean importDatabase(InputStream inFile) {
        // Closing the helper's open connection first keeps it from holding the old file while the
        // file is overwritten.
        close();

        // create backup in case if something goes wrong
        ContextWrapper cw = new ContextWrapper(ApplicationEx.getInstance().getApplicationContext());
        // getDir creates this private directory if it is missing; each import overwrites the one
        // db_backup file in it.
        File directory = cw.getDir("media", Context.MODE_PRIVATE);
        File backup = new File(directory, "db_backup");
        File dbFile = getDbFile();
        try {
            // If the backup fails, false is returned before the database file is touched.
            copyFile(new FileInputStream(dbFile), new FileOutputStream(backup));
        } catch (Exception e) {
            LOGGER.warn("failed to backup current database on import. Error: {}", e.getLocalizedMessage(), e);
            return false;
        }

        try {
            // From here on the original database file is overwritten, and any later failure
            // depends on the backup copy.
            copyFile(inFile, new FileOutputStream(dbFile));
        } catch (Exception e) {
            LOGGER.warn("failed to copy new file to DB location on import. Error: {}", e.getLocalizedMessage(), e);
            return false;
        }

        // verify that the copied database can be opened
        try {
            // Opening a file that is no database would let Android's default handler delete it and
            // start an empty one, so it is checked first with a handler that only reports.
            try (SQLiteDatabase check = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY,
                    corrupt -> { throw new SQLiteException("Not a database"); })) {
                // The count query proves the file has an item table; a valid SQLite file without
                // one also throws SQLiteException here.
                check.rawQuery("select count(id) from item", null).close();
            }
            // Reopening through the helper runs onCreate, onUpgrade or onDowngrade according to
            // the imported file's version, so a version 2 backup gets the V3 columns at this
            // point.
            getWritableDatabase().close();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(id) from item", null);
            cursor.close();
            return true;
        } catch (SQLiteException sqle) {
            LOGGER.warn("Failed to open newly copied database on import. Trying to restore backup. Error: {}", sqle.getLocalizedMessage(), sqle);
        }
        // Reached only after an SQLiteException; other runtime exceptions from the verification
        // step leave the method without a restore.
        try {
            copyFile(new FileInputStream(backup), new FileOutputStream(dbFile));
            getWritableDatabase().close();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(id) from item", null);
            cursor.close();
            LOGGER.info("Backup restored successfully");
        } catch (Exception ex) {
            LOGGER.warn("Failed to restore backup. Trying to create fresh database. Error: {}", ex.getLocalizedMessage(), ex);
            try {
                // Last resort: createDatabase on whatever file the helper opens, rebuilding the
                // tables and seed categories only where they are missing.
                SQLiteDatabase writableDb = getWritableDatabase();
                createDatabase(writableDb);
                LOGGER.info("Fresh database created");
            } catch (Exception exc) {
                LOGGER.warn("Failed to create fresh database. User needs to clear application data manually: {}",
                        exc.getLocalizedMessage(), exc);
            }
        }

        // False even when the backup was restored, because the requested import did not take
        // effect.
        return false;
    }

    /**
     * SQLite table and data related helper methods
     */

    private static void copyFile(InputStream in, FileOutputStream out) throws IOException {
        // Both streams close even when a read or write fails.
        try (in; out) {
            // Copies in 1024-byte chunks until read returns -1; an empty input gives an empty
            // output file.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
              out.write(buffer, 0, read);
            }

            // write the output file
            out.flush();
        }
    }

    /**
     * Columns are looked up by name, so their order doesn't matter, but each named column must
     * exist: getColumnIndex returns -1 for a missing one and the getter then throws, which means
     * the V3 columns are required. A NULL dirty or deleted value reads as 0 and becomes false.
     */
    public ItemCategory unpackItemCategory(Cursor cursor) {
        ItemCategory category = new ItemCategory();
        category.mID = cursor.getInt(cursor.getColumnIndex("id"));
        category.mName = cursor.getString(cursor.getColumnIndex("name"));
        category.mType = cursor.getInt(cursor.getColumnIndex("type"));
        category.mIcon = cursor.getString(cursor.getColumnIndex("icon"));
        category.mColor = cursor.getString(cursor.getColumnIndex("color"));
        category.mEnabled = cursor.getInt(cursor.getColumnIndex("enabled"));
        category.mCustom = cursor.getInt(cursor.getColumnIndex("custom"));
        category.mOrdering = cursor.getInt(cursor.getColumnIndex("ordering"));
        category.mLastUpdate = cursor.getString(cursor.getColumnIndex("last_update"));
        category.mIsDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
        category.mLastUpdatedTime = cursor.getLong(cursor.getColumnIndex("last_updated_time"));
        category.mDirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
        return category;
    }

    /**
     * Doubling single quotes keeps the name inside the literal, for example O'Neil becomes
     * 'O''Neil'. A null name is concatenated as the text null, so it matches only a category with
     * that name.
     */
    public ItemCategory getItemCategory(String categoryName, boolean includeDeleted) {
        // escape single quotes so the name is always read as a string literal
        String escapedName = categoryName == null ? null : categoryName.replace("'", "''");
        // With includeDeleted false, soft-deleted rows are excluded; getItemCategoryBySql returns
        // the first matching row, or null when none match.
        String selectQuery = "select * from category where name = '" + escapedName + (includeDeleted ? "';" : "' and deleted=0;");
        return getItemCategoryBySql(selectQuery);
    }

    /**
     * The id variant has the same deleted filter and null result as the name lookup.
     */
    public ItemCategory getItemCategory(int categoryID, boolean includeDeleted) {
        String selectQuery = "select * from category where id = " + categoryID + (includeDeleted ? ";" : " and deleted=0;");
        return getItemCategoryBySql(selectQuery);
    }

    /**
     * Returns the highest ordering among non-deleted categories plus one, for example 28 when the
     * seed categories 1 to 27 are present. With no rows, MAX yields a single NULL row, getInt
     * reads it as 0, and the result is 1; -1 would remain only if the query returned no row.
     */
    public int getNextItemCategoryPosition() {
        String selectQuery = "select max(ordering) as max_ordering from category where deleted=0;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int result = -1;
        if (!cursor.isAfterLast()) {
            result = cursor.getInt(cursor.getColumnIndex("max_ordering"));
            result++;
        }
        cursor.close();
        return result;
    }

    /**
     * Only non-deleted items count, so a category whose bills are all soft-deleted is reported as
     * unused.
     */
    public boolean isCategoryUsed(int categoryID) {
        String selectQuery = "select count(id) as bill_count from item where category_id = " + categoryID + " and deleted=0;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        boolean result = false;
        if (!cursor.isAfterLast()) {
            result = cursor.getInt(cursor.getColumnIndex("bill_count")) != 0;
        }
        cursor.close();
        return result;
    }

    /**
     * Hard delete: the row is removed, not flagged dirty, and items that still reference the id
     * are left as they are; unpackItem later returns null for them.
     */
    public void deleteItemCategory(int id) {
        getWritableDatabase().execSQL("delete from category where id = " + id + ";");
    }

    /**
     * Soft delete: dirty = 1 puts the row in getAllDirtyCategories. Since unpackItem only looks up
     * categories with deleted = 0, items in this category drop out of item lists.
     */
    public void markItemCategoryAsDeleted(int id) {
        getWritableDatabase().execSQL("update category set deleted=1, dirty=1 where id=" + id + ";");
    }

    /**
     * The flags only ever turn values on: passing dirty as false leaves item.mDirty unchanged, and
     * passing updateLastUpdatedTime as false keeps the stored time. item.mCategory must be set,
     * because setItemContentValues reads its id. SQLiteDatabase.insert reports a conflict such as
     * a duplicate id by returning -1 rather than throwing.
     */
    public void insertItem(Item item, boolean updateLastUpdatedTime, boolean dirty, boolean getNextId) {
        if (getNextId) {
            item.mID = ApplicationEx.getNextId();
        }
        if (updateLastUpdatedTime) {
            item.mLastUpdatedTime = System.currentTimeMillis();
        }
        if (dirty) {
            item.mDirty = true;
        }

        ContentValues cv = new ContentValues();
        setItemContentValues(cv, item);
        getWritableDatabase().insert("item", null, cv);
    }

    public void updateItem(Item item, boolean repeatEditIsSingle, boolean updateLastUpdatedTime, boolean dirty) {
        // Editing one occurrence detaches it from its series. For a repeating item,
        // the former parent is reset, and the items that point to this one move their due date to
        // the next repeat date after it. This item then has no parent either way.
        if (repeatEditIsSingle) {
            // Example: saving occurrence 7 whose parent is 3 resets row 3 to repeat_type 1 with no
            // parent, then every row with repeat_parent 7 gets due_date set to item 7's next
            // repeat date string.
            if (item.mRepeatType != ApplicationEx.REPETITION_NEVER) {
                removeRepeatParent(item);
                // Move repeat items forward to current time
                // start from/based on current repeat item due date
                getWritableDatabase().execSQL("update item set due_date = '" + item.getNextRepeatDateStr() + "' where repeat_parent = " + item.mID + ";");
            }
            // The reset runs for non-repeating items too, so a single-occurrence save always
            // writes repeat_parent -1.
            item.mRepeatParentID = -1;
        }
        if (updateLastUpdatedTime) {
            item.mLastUpdatedTime = System.currentTimeMillis();
        }
        if (dirty) {
            item.mDirty = true;
        }
        ContentValues cv = new ContentValues();
        setItemContentValues(cv, item);
        // The row is matched by id only; if no row has that id, nothing is changed and nothing is
        // inserted.
        getWritableDatabase().update("item", cv, "id = " + item.mID, null);
    }

    /**
     * Same flag rules as insertItem: flags only set values, and the object's own id is written
     * unless getNextId replaces it.
     */
    public void insertCategory(ItemCategory category, boolean updateLastUpdatedTime, boolean dirty, boolean getNextId) {
        if (getNextId) {
            category.mID = ApplicationEx.getNextId();
        }
        if (updateLastUpdatedTime) {
            category.mLastUpdatedTime = System.currentTimeMillis();
        }
        if (dirty) {
            category.mDirty = true;
        }

        ContentValues cv = new ContentValues();
        setCategoryContentValues(cv, category);
        getWritableDatabase().insert("category", null, cv);
    }

    /**
     * Categories have no repeat links, so only the timestamp and dirty flags are applied before
     * writing every mapped column.
     */
    public void updateCategory(ItemCategory category, boolean updateLastUpdatedTime, boolean dirty) {
        if (updateLastUpdatedTime) {
            category.mLastUpdatedTime = System.currentTimeMillis();
        }
        if (dirty) {
            category.mDirty = true;
        }
        ContentValues cv = new ContentValues();
        setCategoryContentValues(cv, category);
        getWritableDatabase().update("category", cv, "id = " + category.mID, null);
    }

    /**
     * The parent link is cleared before the row is removed. The deleted row is not flagged dirty,
     * so neither dirty query sees it afterwards.
     */
    public void deleteItem(Item item) {
        removeRepeatParent(item);

        getWritableDatabase().delete("item", "id = " + item.mID, null);
    }

    /**
     * Unlike deleteItem, the row stays in the table and is flagged for the dirty query; the parent
     * is still reset first.
     */
    public void markItemAsDeleted(Item item) {
        removeRepeatParent(item);

        getWritableDatabase().execSQL("update item set deleted=1, dirty=1 where id=" + item.mID + ";");
    }

    /**
     * -1 means no parent. Otherwise the parent row, for example id 3 when mRepeatParentID is 3,
     * gets repeat_type 1, repeat_parent -1, dirty 1 and the current time in milliseconds.
     */
    private void removeRepeatParent(Item item) {
        if (item.mRepeatParentID != -1) {
            getWritableDatabase().execSQL("update item set repeat_type = 1, repeat_parent = -1, dirty = 1, last_updated_time = '" +
                    System.currentTimeMillis() + "' where id = " + item.mRepeatParentID + ";");
        }
    }

    /**
     * The id is written explicitly, so inserts use the object's id instead of an AUTOINCREMENT
     * value. Date fields go in exactly as the object holds them, and mAlarmTime is stored in
     * custom_string.
     */
    private void setItemContentValues(ContentValues values, Item item) {
        values.put("id", item.mID);
        values.put("value", item.mValue);
        values.put("category_id", item.mCategory.mID);
        values.put("date", item.mDate);
        values.put("note", item.mNote);
        values.put("repeat_type", item.mRepeatType);
        values.put("reminder_type", item.mReminderType);
        values.put("attachment", item.mAttachment);
        values.put("payee", item.mPayee);
        values.put("due_date", item.mDueDate);
        values.put("paid_date", item.mPaidDate);
        values.put("deleted", item.mIsDeleted ? 1 : 0);
        values.put("is_income", item.mIsIncome);
        values.put("repeat_parent", item.mRepeatParentID);
        values.put("custom_string", item.mAlarmTime);
        values.put("last_updated_time", item.mLastUpdatedTime);
        values.put("dirty", item.mDirty ? 1 : 0);
    }

    /**
     * last_update and the custom_* columns are not mapped, so updates leave them unchanged and
     * inserts take their defaults.
     */
    private void setCategoryContentValues(ContentValues cv, ItemCategory category) {
        cv.put("id", category.mID);
        cv.put("name", category.mName);
        cv.put("type", category.mType);
        cv.put("icon", category.mIcon);
        cv.put("color", category.mColor);
        cv.put("enabled", category.mEnabled);
        cv.put("custom", category.mCustom);
        cv.put("ordering", category.mOrdering);
        cv.put("last_updated_time", category.mLastUpdatedTime);
        cv.put("dirty", category.mDirty ? 1 : 0);
        cv.put("deleted", category.mIsDeleted ? 1 : 0);
    }

    /**
     * Each item costs an extra category query on the same database. Null is returned when the
     * category row is missing or soft-deleted, and the list builders skip such items.
     */
    public Item unpackItem(Cursor cursor) {
        int categoryID = cursor.getInt(cursor.getColumnIndex("category_id"));
        String categorySql = "select * from category where deleted = 0 and id = " + categoryID + ";";
        SQLiteDatabase db = getReadableDatabase();
        Cursor categoryCursor = db.rawQuery(categorySql, null);

        categoryCursor.moveToFirst();
        // this will happen if the category of this item is deleted
        if (categoryCursor.isAfterLast()) {
            categoryCursor.close();
            return null;
        }
        ItemCategory category = unpackItemCategory(categoryCursor);
        categoryCursor.close();
        if (category == null) {
            return null;
        }

        Item item = new Item();
        item.mID = cursor.getInt(cursor.getColumnIndex("id"));
        item.mValue = cursor.getDouble(cursor.getColumnIndex("value"));
        item.mCategoryId = categoryID;
        item.mCategory = category;
        item.mDate = cursor.getString(cursor.getColumnIndex("date"));
        item.mNote = cursor.getString(cursor.getColumnIndex("note"));
        item.mRepeatType = cursor.getInt(cursor.getColumnIndex("repeat_type"));
        item.mReminderType = cursor.getInt(cursor.getColumnIndex("reminder_type"));
        item.mAttachment = cursor.getString(cursor.getColumnIndex("attachment"));
        item.mPayee = cursor.getString(cursor.getColumnIndex("payee"));
        item.mDueDate = cursor.getString(cursor.getColumnIndex("due_date"));
        item.mPaidDate = cursor.getString(cursor.getColumnIndex("paid_date"));
        item.mIsIncome = cursor.getInt(cursor.getColumnIndex("is_income"));
        item.mRepeatParentID = cursor.getInt(cursor.getColumnIndex("repeat_parent"));
        item.mAlarmTime = cursor.getString(cursor.getColumnIndex("custom_string"));
        item.mIsDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
        item.mLastUpdatedTime = cursor.getLong(cursor.getColumnIndex("last_updated_time"));
        item.mDirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
        return item;
    }

    /*
     *  Get single item by ID
     */
    public Item findItem(int id) {

        //  Open the database for reading
        SQLiteDatabase db = getReadableDatabase();

        String selectQuery;

        selectQuery = "select * from item where id = " + id + ";";

        //  Perform query.
        Cursor cursor = db.rawQuery(selectQuery, null);

        Item item = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            item = unpackItem(cursor);
        }

        cursor.close();

        return item;
    }

    /**
     * Only dirty is filtered, so soft-deleted items are included. A NULL dirty value matches
     * neither this query nor the dirty one.
     */
    public List<Item> getAllNonDirtyItems() {
        return getItemsBySql("select * from item where dirty = 0;");
    }

    public List<Item> getAllDirtyItems() {
        return getItemsBySql("select * from item where dirty != 0;");
    }

    /**
     * Reads go through the helper held by ApplicationEx rather than this instance. Items whose
     * category lookup fails are left out, so the list can be shorter than the row count.
     */
    private List<Item> getItemsBySql(String selectQuery) {
        List<Item> result = new ArrayList<>();

        // Open the database for reading
        SQLiteOpenHelper itemHelper = ApplicationEx.getInstance().mDBHelper;
        SQLiteDatabase db = itemHelper.getReadableDatabase();

        //  Perform query.
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            Item item = ApplicationEx.getInstance().mDBHelper.unpackItem(cursor);
            if (item != null) {
                result.add(item);
            }
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

    public List<ItemCategory> getAllNonDirtyCategories() {
        return getItemCategoriesBySql("select * from category where dirty = 0;");
    }

    public List<ItemCategory> getAllDirtyCategories() {
        return getItemCategoriesBySql("select * from category where dirty != 0;");
    }

    /**
     * Same loop as getItemsBySql; unpackItemCategory returns an object for every row, so each row
     * of the query ends up in the list.
     */
    private List<ItemCategory> getItemCategoriesBySql(String sql) {
        List<ItemCategory> result = new ArrayList<>();

        // Open the database for reading
        SQLiteOpenHelper helper = ApplicationEx.getInstance().mDBHelper;
        SQLiteDatabase db = helper.getReadableDatabase();

        //  Perform query.
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            ItemCategory category = ApplicationEx.getInstance().mDBHelper.unpackItemCategory(cursor);
            if (category != null) {
                result.add(category);
            }
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

    /**
     * Only the first row is used; a query that matches more than one category returns whichever
     * row SQLite returns first.
     */
    private ItemCategory getItemCategoryBySql(String selectQuery) {
        SQLiteDatabase db = getReadableDatabase();
        ItemCategory category = null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            category = unpackItemCategory(cursor);
        }

        cursor.close();

        return category;
    }

    /**
     * This only flags the row. It stays in the table and can be restored with
     * undoItemDeletion.
     */
    public void softDeleteItem(int id) {
        // Unlike markItemAsDeleted, the repeat parent is not reset here.
        String deleteSql = "update item set deleted = 1, dirty = 1 where id = " + id;
        getWritableDatabase().execSQL(deleteSql);
    }

    /**
     * Setting dirty again makes the restored row show up in the dirty query; a parent link cleared
     * by markItemAsDeleted is not restored.
     */
    public void undoItemDeletion(int id) {
        String undeleteSql = "update item set deleted = 0, dirty = 1 where id = " + id;
        getWritableDatabase().execSQL(undeleteSql);
    }

    /*
     *  Get list of all categories
     */
    public List<ItemCategory> getItemCategoriesInOrder() {
        // Disabled categories are included, because the query only filters on deleted.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_CATEGORY_ALL, null);

        cursor.moveToFirst();

        List<ItemCategory> result = new ArrayList<>();
        while(!cursor.isAfterLast()) {
            ItemCategory category = unpackItemCategory(cursor);
            result.add(category);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Icons held by soft-deleted categories count as unused, and the result keeps the order of
     * ApplicationEx.categoryIcons; for example, with icons rent, loan and tax where only rent is
     * in use, the result is loan then tax.
     */
    public List<String> getUnusedCategoryIcons() {
        List<String> usedIcons = new ArrayList<>();
        String getUsedIconsQuery = "select icon from category where deleted = 0;";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(getUsedIconsQuery, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                usedIcons.add(cursor.getString(0));
            } catch (Exception e) {
                LOGGER.warn("Failed to read icon from cursor. {}", e.getLocalizedMessage(), e);
            }
            cursor.moveToNext();
        }
        cursor.close();
        List<String> unusedIcons = new ArrayList<>();
        for (String icon : ApplicationEx.categoryIcons) {
            if (!usedIcons.contains(icon)) {
                unusedIcons.add(icon);
            }
        }
        return unusedIcons;
    }

    /**
     * Source.SERVER skips the local cache, so the read fails instead of returning cached data when
     * the server can't be reached. toObject returns null when the summary document doesn't exist.
     */
    public Summary getSummary() throws Throwable {
        DocumentReference docRef = Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_SUMMARY).document(GlobalDefs.SUMMARY_DOC_KEY);
        Task<DocumentSnapshot> counterFuture = docRef.get(Source.SERVER);
        DocumentSnapshot document = Utils.awaitFutureCompletion(counterFuture);
        return document.toObject(Summary.class);
    }

    /**
     * One query per id is started before any result is awaited, and the results are read in the
     * same order as the ids. Only the first document of each result is converted. An empty id list
     * starts no queries.
     */
    public List<ItemCategory> getCategories(List<Long> ids) throws Throwable {
        List<Task<QuerySnapshot>> futures = new ArrayList<>();
        for (Long id : ids) {
            CollectionReference categoriesRef = Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_CATEGORIES);
            Query query = categoriesRef.whereEqualTo("mID", id);
            Task<QuerySnapshot> future = query.get(Source.SERVER);
            futures.add(future);
        }
        List<QuerySnapshot> qSnapshots = Utils.awaitFutureCompletion(futures);
        List<ItemCategory> categories = new ArrayList<>();
        for (QuerySnapshot qSnapshot : qSnapshots) {
            DocumentSnapshot documentSnapshot = qSnapshot.getDocuments().get(0);
            ItemCategory category = documentSnapshot.toObject(ItemCategory.class);
            categories.add(category);
        }
        return categories;
    }

    /**
     * Same pattern as getCategories, but against the bills collection, converting each first
     * document into an Item.
     */
    public List<Item> getItems(List<Long> ids) throws Throwable {
        List<Task<QuerySnapshot>> futures = new ArrayList<>();
        for (Long id : ids) {
            CollectionReference billsRef = Utils.getFirestoreCollection(GlobalDefs.COLLECTION_NAME_BILLS);
            Query query = billsRef.whereEqualTo("mID", id);
            Task<QuerySnapshot> future = query.get(Source.SERVER);
            futures.add(future);
        }
        List<QuerySnapshot> qSnapshots = Utils.awaitFutureCompletion(futures);
        List<Item> items = new ArrayList<>();
        for (QuerySnapshot qSnapshot : qSnapshots) {
            DocumentSnapshot documentSnapshot = qSnapshot.getDocuments().get(0);
            Item item = documentSnapshot.toObject(Item.class);
            items.add(item);
        }
        return items;
    }
}
