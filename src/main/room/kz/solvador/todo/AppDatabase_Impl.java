/*
 * Implements the Room database that holds tasks and places. createOpenHelper supplies a
 * RoomOpenHelper delegate that creates, drops and checks both tables, and passes lifecycle events
 * on to any registered callbacks. onOpen stores the live connection and starts the invalidation
 * tracker, which createInvalidationTracker sets up to watch both tables. DAO objects are built on
 * first request and then reused through volatile fields. clearAllTables empties both tables in one
 * transaction, then checkpoints and vacuums the file.
 */
package kz.solvador.todo;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so that the unlocked read in placeDao or taskDao sees a fully built DAO published
     * by another thread.
     */
    private volatile PlaceDao _placeDao;
    private volatile TaskDao _taskDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Schema version 3, as AppDatabase declares. Raising it without a matching Migration leaves
        // Room unable to upgrade existing files unless destructive fallback is enabled.
        return databaseConfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Every tasks column is NOT NULL, and the text id is the only key. SQLite has no
                // boolean type, so is_done and is_deleted are stored as INTEGER.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `place_id` TEXT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `is_done` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // latitude, longitude, wifi_mac, bt_mac and external_ip may be NULL. Their notNull
                // flags in onValidateSchema are false to match, and the two places must change
                // together.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `places` (`id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `name` TEXT NOT NULL, `icon_name` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `wifi_mac` TEXT, `bt_mac` TEXT, `external_ip` TEXT, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The single row with id 42 keeps the same hash string that is passed at the end
                // of the RoomOpenHelper call, which Room compares on open to detect a schema
                // mismatch.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '276392a0665fe33cd039f447bc065451')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Only the two data tables are dropped; room_master_table stays in place.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `tasks`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `places`");
                // A null list means no callbacks were registered, so there is nothing to notify.
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator<? extends RoomDatabase.Callback> it = list.iterator();
                    while (it.hasNext()) {
                        it.next().onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Runs after createAllTables on a new file, so callbacks can seed data into tables
                // that already exist.
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator<? extends RoomDatabase.Callback> it = list.iterator();
                    while (it.hasNext()) {
                        it.next().onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The connection is stored and tracking is started before user callbacks run, so a
                // callback that queries or observes finds the database ready.
                AppDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                AppDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator<? extends RoomDatabase.Callback> it = list.iterator();
                    while (it.hasNext()) {
                        it.next().onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Removes any FTS sync triggers before migrations run.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The Column arguments are name, type, notNull, primary-key position, default
                // value and creation source. For example, id is TEXT, notNull true and position 1,
                // meaning it is the first and only key column. Position 0 marks a column that is
                // not part of the key.
                HashMap<String, TableInfo.Column> hashMap = new HashMap<>(8);
                hashMap.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                hashMap.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
                hashMap.put("place_id", new TableInfo.Column("place_id", "TEXT", true, 0, null, 1));
                hashMap.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                hashMap.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, 1));
                hashMap.put("is_done", new TableInfo.Column("is_done", "INTEGER", true, 0, null, 1));
                hashMap.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, null, 1));
                hashMap.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> hashSet = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet2 = new HashSet<>(0);
                TableInfo tableInfo = new TableInfo("tasks", hashMap, hashSet, hashSet2);
                // Reads the table as it exists on disk. Equality compares the columns, foreign
                // keys and indices with the expected set built above.
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "tasks");
                // On a tasks mismatch the method returns at once, so places is not checked. The
                // message shows both the expected and the found layouts.
                if (!tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(false, "tasks(kz.solvador.todo.Task).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                HashMap<String, TableInfo.Column> hashMap2 = new HashMap<>(10);
                hashMap2.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                hashMap2.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
                hashMap2.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                hashMap2.put("icon_name", new TableInfo.Column("icon_name", "TEXT", true, 0, null, 1));
                hashMap2.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, 1));
                hashMap2.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, 1));
                hashMap2.put("wifi_mac", new TableInfo.Column("wifi_mac", "TEXT", false, 0, null, 1));
                hashMap2.put("bt_mac", new TableInfo.Column("bt_mac", "TEXT", false, 0, null, 1));
                hashMap2.put("external_ip", new TableInfo.Column("external_ip", "TEXT", false, 0, null, 1));
                hashMap2.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> hashSet3 = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet4 = new HashSet<>(0);
                TableInfo tableInfo2 = new TableInfo("places", hashMap2, hashSet3, hashSet4);
                TableInfo read2 = TableInfo.read(supportSQLiteDatabase, "places");
                // A success result is returned only after both tables have matched.
                if (tableInfo2.equals(read2)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "places(kz.solvador.todo.Place).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
            }
        }, "276392a0665fe33cd039f447bc065451", "4568ddb38fcf9d43207fc73b68352cba")).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean there are no shadow tables and no views. Only tasks and places
        // are tracked for change notifications.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "tasks", "places");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, because the deletes and VACUUM below block.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs share one transaction, so a failure leaves neither table cleared.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `tasks`");
            writableDatabase.execSQL("DELETE FROM `places`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // This runs in finally even if a delete threw. The FULL checkpoint moves WAL content
            // into the main file before VACUUM rebuilds it.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so this is skipped while an outer
            // transaction is still open.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> hashMap = new HashMap<>();
        // Maps each DAO interface to the converter classes its implementation needs, so Room can
        // check them against the converters supplied to the builder.
        hashMap.put(TaskDao.class, TaskDao_Impl.getRequiredConverters());
        hashMap.put(PlaceDao.class, PlaceDao_Impl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are declared, so an empty set is returned.
        return new HashSet<>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No automatic migrations exist; any version upgrade relies on migrations supplied
        // elsewhere or on destructive fallback.
        return new ArrayList<>();
    }

    @Override
    public TaskDao taskDao() {
        // The fast path skips the lock once the DAO exists. The second null check inside the lock
        // stops two racing threads from each creating a TaskDao_Impl.
        if (this._taskDao != null) {
            return this._taskDao;
        }
        synchronized (this) {
            if (this._taskDao == null) {
                this._taskDao = new TaskDao_Impl(this);
            }
            return this._taskDao;
        }
    }

    @Override
    public PlaceDao placeDao() {
        if (this._placeDao != null) {
            return this._placeDao;
        }
        synchronized (this) {
            // Same double-checked pattern as taskDao, guarded by the same lock on this database
            // object.
            if (this._placeDao == null) {
                this._placeDao = new PlaceDao_Impl(this);
            }
            return this._placeDao;
        }
    }
}
