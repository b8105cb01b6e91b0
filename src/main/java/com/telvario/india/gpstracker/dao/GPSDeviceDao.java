/*
 * Maps GPSDevice objects to rows of GPSDEVICE and back. The Properties ordinals fix the column
 * order, bindValues writes an entity into a statement in that order, readEntity builds or
 * refreshes an entity from a cursor, and a cached parameterized query serves User's lazy device
 * list. A null id lets SQLite pick the row id, which updateKeyAfterInsert stores back.
 */
package com.telvario.india.gpstracker.dao;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

// Written in the form greenDAO 3's generator gives.
/**
 * DAO for table "GPSDEVICE".
 */
public class GPSDeviceDao extends AbstractDao<GPSDevice, Long> {

    public static final String TABLENAME = "GPSDEVICE";

    /**
     * Properties of entity GPSDevice.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position that readEntity uses, and that bindValues uses
         * plus one; the last is the SQL column name. Changing either means changing createTable
         * and both bind methods too.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SerialNumber = new Property(1, String.class, "SerialNumber", false, "SERIAL_NUMBER");
        public final static Property DisplayName = new Property(2, String.class, "DisplayName", false, "DISPLAY_NAME");
        public final static Property CustomPortrait = new Property(3, Boolean.class, "CustomPortrait", false, "CUSTOM_PORTRAIT");
        public final static Property CountryCode = new Property(4, String.class, "CountryCode", false, "COUNTRY_CODE");
        public final static Property PhoneNumber = new Property(5, String.class, "PhoneNumber", false, "PHONE_NUMBER");
        /**
         * Typed as primitive long, so the column is NOT NULL and is bound and read without a null
         * check.
         */
        public final static Property UserId = new Property(6, long.class, "UserId", false, "USER_ID");
    }

    /**
     * Built on the first relation lookup and then reused with a new parameter on each call.
     */
    private Query<GPSDevice> user_GPSDeviceListQuery;

    public GPSDeviceDao(DaoConfig config) {
        super(config);
    }

    public GPSDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS and can run on a
        // database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GPSDEVICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SERIAL_NUMBER\" TEXT," + // 1: SerialNumber
                "\"DISPLAY_NAME\" TEXT," + // 2: DisplayName
                "\"CUSTOM_PORTRAIT\" INTEGER," + // 3: CustomPortrait
                "\"COUNTRY_CODE\" TEXT," + // 4: CountryCode
                "\"PHONE_NUMBER\" TEXT," + // 5: PhoneNumber
                "\"USER_ID\" INTEGER NOT NULL );"); // 6: UserId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GPSDEVICE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GPSDevice entity) {
        // Clearing first matters because the statement is reused: a null field is simply not
        // bound, so it goes in as SQL NULL rather than the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String SerialNumber = entity.getSerialNumber();
        if (SerialNumber != null) {
            stmt.bindString(2, SerialNumber);
        }

        String DisplayName = entity.getDisplayName();
        if (DisplayName != null) {
            stmt.bindString(3, DisplayName);
        }

        Boolean CustomPortrait = entity.getCustomPortrait();
        if (CustomPortrait != null) {
            // Stored as 1 or 0; a null Boolean leaves the column NULL, so all three states survive
            // a round trip.
            stmt.bindLong(4, CustomPortrait ? 1L: 0L);
        }

        String CountryCode = entity.getCountryCode();
        if (CountryCode != null) {
            stmt.bindString(5, CountryCode);
        }

        String PhoneNumber = entity.getPhoneNumber();
        if (PhoneNumber != null) {
            stmt.bindString(6, PhoneNumber);
        }
        // Example: id null, SerialNumber "A1", CustomPortrait true and UserId 5 bind 2 = "A1", 4 =
        // 1 and 7 = 5, and leave 1, 3, 5 and 6 NULL.
        stmt.bindLong(7, entity.getUserId());
    }

    /**
     * Same bindings for a plain Android statement; any change to one overload has to be made in
     * the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GPSDevice entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String SerialNumber = entity.getSerialNumber();
        if (SerialNumber != null) {
            stmt.bindString(2, SerialNumber);
        }

        String DisplayName = entity.getDisplayName();
        if (DisplayName != null) {
            stmt.bindString(3, DisplayName);
        }

        Boolean CustomPortrait = entity.getCustomPortrait();
        if (CustomPortrait != null) {
            stmt.bindLong(4, CustomPortrait ? 1L: 0L);
        }

        String CountryCode = entity.getCountryCode();
        if (CountryCode != null) {
            stmt.bindString(5, CountryCode);
        }

        String PhoneNumber = entity.getPhoneNumber();
        if (PhoneNumber != null) {
            stmt.bindString(6, PhoneNumber);
        }
        stmt.bindLong(7, entity.getUserId());
    }

    /**
     * Columns are read from offset on, so the same code works when the entity's columns do not
     * start at the cursor's first column.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GPSDevice readEntity(Cursor cursor, int offset) {
        // Any nonzero CUSTOM_PORTRAIT value reads back as true, and USER_ID is read without a null
        // check because its column is NOT NULL.
        GPSDevice entity = new GPSDevice( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // SerialNumber
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // DisplayName
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // CustomPortrait
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // CountryCode
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // PhoneNumber
            cursor.getLong(offset + 6) // UserId
        );
        return entity;
    }

    /**
     * Overwrites the fields of an existing object instead of making a new one, with the same null
     * rules as the constructor path.
     */
    @Override
    public void readEntity(Cursor cursor, GPSDevice entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSerialNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplayName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCustomPortrait(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setCountryCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhoneNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserId(cursor.getLong(offset + 6));
     }

    /**
     * After an insert, the row id SQLite assigned becomes the entity's id, so a later update or
     * delete finds the row.
     */
    @Override
    protected final Long updateKeyAfterInsert(GPSDevice entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GPSDevice entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GPSDevice entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "GPSDeviceList" to-many relationship of User. */
    public List<GPSDevice> _queryUser_GPSDeviceList(long UserId) {
        // The lock only guards building the shared query; the query itself is then taken per
        // thread.
        synchronized (this) {
            if (user_GPSDeviceListQuery == null) {
                QueryBuilder<GPSDevice> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder parameter at index 0, which is filled with the
                // user's id below.
                queryBuilder.where(Properties.UserId.eq(null));
                user_GPSDeviceListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter does
        // not race with another thread using the same cached query.
        Query<GPSDevice> query = user_GPSDeviceListQuery.forCurrentThread();
        query.setParameter(0, UserId);
        return query.list();
    }

}
