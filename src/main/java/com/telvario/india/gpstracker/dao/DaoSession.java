/*
 * Gives each session its own copy of the DAO configurations with the requested identity scope. It
 * builds one UserDao and one GPSDeviceDao on those copies and registers both, so entity-class
 * calls on the session reach the right DAO.
 */
package com.telvario.india.gpstracker.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

// Written in the form greenDAO 3's generator gives.
/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userDaoConfig;
    private final DaoConfig gPSDeviceDaoConfig;

    private final UserDao userDao;
    private final GPSDeviceDao gPSDeviceDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity cache apart from the master's configuration and
        // from other sessions; without it, sessions would share cached entities.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        gPSDeviceDaoConfig = daoConfigMap.get(GPSDeviceDao.class).clone();
        gPSDeviceDaoConfig.initIdentityScope(type);

        userDao = new UserDao(userDaoConfig, this);
        gPSDeviceDao = new GPSDeviceDao(gPSDeviceDaoConfig, this);

        registerDao(User.class, userDao);
        registerDao(GPSDevice.class, gPSDeviceDao);
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public GPSDeviceDao getGPSDeviceDao() {
        return gPSDeviceDao;
    }

}
