package com.telvario.india.gpstracker.dao;

import java.util.List;

import org.greenrobot.greendao.DaoException;

// Written in the form greenDAO 3's generator gives.
/**
 * Entity mapped to table "USER". id is the row id; UserId is the server's id of the account.
 */
public class User {

    private Long id;
    private int UserId;
    private int ClientType;
    private String Token;
    private String UserName;
    private String Password;
    private boolean LoginState;
    private String DisplayName;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient UserDao myDao;

    private List<GPSDevice> GPSDeviceList;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    public User(Long id, int UserId, int ClientType, String Token, String UserName, String Password, boolean LoginState, String DisplayName) {
        this.id = id;
        this.UserId = UserId;
        this.ClientType = ClientType;
        this.Token = Token;
        this.UserName = UserName;
        this.Password = Password;
        this.LoginState = LoginState;
        this.DisplayName = DisplayName;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int UserId) {
        this.UserId = UserId;
    }

    public int getClientType() {
        return ClientType;
    }

    public void setClientType(int ClientType) {
        this.ClientType = ClientType;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String Token) {
        this.Token = Token;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public boolean getLoginState() {
        return LoginState;
    }

    public void setLoginState(boolean LoginState) {
        this.LoginState = LoginState;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String DisplayName) {
        this.DisplayName = DisplayName;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<GPSDevice> getGPSDeviceList() {
        if (GPSDeviceList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GPSDeviceDao targetDao = daoSession.getGPSDeviceDao();
            List<GPSDevice> GPSDeviceListNew = targetDao._queryUser_GPSDeviceList(id);
            synchronized (this) {
                if(GPSDeviceList == null) {
                    GPSDeviceList = GPSDeviceListNew;
                }
            }
        }
        return GPSDeviceList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGPSDeviceList() {
        GPSDeviceList = null;
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
