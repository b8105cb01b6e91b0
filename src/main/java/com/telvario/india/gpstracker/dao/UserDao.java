/*
 * Maps User objects to rows of USER, binding fields into statements by the Properties order and
 * reading them back from cursors. Unlike the device DAO, it keeps the DaoSession and attaches it
 * to each entity it handles. That is what lets a User resolve its device list and call delete,
 * update or refresh on itself.
 */
package com.telvario.india.gpstracker.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

// Written in the form greenDAO 3's generator gives.
/**
 * DAO for table "USER".
 */
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * UserId, ClientType and LoginState are primitives, so their columns are NOT NULL and are
         * always bound.
         */
        public final static Property UserId = new Property(1, int.class, "UserId", false, "USER_ID");
        public final static Property ClientType = new Property(2, int.class, "ClientType", false, "CLIENT_TYPE");
        public final static Property Token = new Property(3, String.class, "Token", false, "TOKEN");
        public final static Property UserName = new Property(4, String.class, "UserName", false, "USER_NAME");
        public final static Property Password = new Property(5, String.class, "Password", false, "PASSWORD");
        public final static Property LoginState = new Property(6, boolean.class, "LoginState", false, "LOGIN_STATE");
        public final static Property DisplayName = new Property(7, String.class, "DisplayName", false, "DISPLAY_NAME");
    }

    /**
     * Stays null when the one-argument constructor is used; entities attached by such a DAO get no
     * session, and their relation and self-update calls throw DaoException.
     */
    private DaoSession daoSession;


    public UserDao(DaoConfig config) {
        super(config);
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals: position n in the table is read at
        // offset + n and bound at index n + 1.
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER NOT NULL ," + // 1: UserId
                "\"CLIENT_TYPE\" INTEGER NOT NULL ," + // 2: ClientType
                "\"TOKEN\" TEXT," + // 3: Token
                "\"USER_NAME\" TEXT," + // 4: UserName
                "\"PASSWORD\" TEXT," + // 5: Password
                "\"LOGIN_STATE\" INTEGER NOT NULL ," + // 6: LoginState
                "\"DISPLAY_NAME\" TEXT);"); // 7: DisplayName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, User entity) {
        // Clearing first matters because the statement is reused; null strings are skipped and so
        // go in as SQL NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The int fields are bound as longs; SQLite stores them as INTEGER either way.
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getClientType());

        String Token = entity.getToken();
        if (Token != null) {
            stmt.bindString(4, Token);
        }

        String UserName = entity.getUserName();
        if (UserName != null) {
            stmt.bindString(5, UserName);
        }

        String Password = entity.getPassword();
        if (Password != null) {
            stmt.bindString(6, Password);
        }
        // LoginState goes in as 1 or 0. For example, a logged-in user with a null DisplayName
        // binds 7 = 1 and leaves 8 NULL.
        stmt.bindLong(7, entity.getLoginState() ? 1L: 0L);

        String DisplayName = entity.getDisplayName();
        if (DisplayName != null) {
            stmt.bindString(8, DisplayName);
        }
    }

    /**
     * Same bindings for a plain Android statement; the two overloads must be changed together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUserId());
        stmt.bindLong(3, entity.getClientType());

        String Token = entity.getToken();
        if (Token != null) {
            stmt.bindString(4, Token);
        }

        String UserName = entity.getUserName();
        if (UserName != null) {
            stmt.bindString(5, UserName);
        }

        String Password = entity.getPassword();
        if (Password != null) {
            stmt.bindString(6, Password);
        }
        stmt.bindLong(7, entity.getLoginState() ? 1L: 0L);

        String DisplayName = entity.getDisplayName();
        if (DisplayName != null) {
            stmt.bindString(8, DisplayName);
        }
    }

    /**
     * Hands this DAO's session to each attached User, so its getGPSDeviceList, delete, update and
     * refresh work instead of throwing DaoException.
     */
    @Override
    protected final void attachEntity(User entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from offset, so the same reader serves cursors whose User columns start
        // later.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // LOGIN_STATE reads back as true for any nonzero value; the int columns are read without
        // null checks because they are NOT NULL.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // UserId
            cursor.getInt(offset + 2), // ClientType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Token
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // UserName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Password
            cursor.getShort(offset + 6) != 0, // LoginState
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // DisplayName
        );
        return entity;
    }

    /**
     * Refreshes an existing object in place with the same rules, so references to it stay valid.
     */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getInt(offset + 1));
        entity.setClientType(cursor.getInt(offset + 2));
        entity.setToken(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPassword(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLoginState(cursor.getShort(offset + 6) != 0);
        entity.setDisplayName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }

    /**
     * The row id SQLite assigned is written back into the entity, so later updates and deletes
     * find its row.
     */
    @Override
    protected final Long updateKeyAfterInsert(User entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(User entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * A User without an id has not been stored yet.
     */
    @Override
    public boolean hasKey(User entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
