/*
 * Groups the DAOs for user items and trending items into one greenDAO session over a single
 * database. Each DAO gets its own clone of the shared configuration, with an identity scope of the
 * given type, and is registered with the base session under its entity class. clear() empties both
 * identity scopes, so entities cached by this session are dropped.
 */
package com.app.flopyup.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userItemDaoConfig;
    private final DaoConfig trendingItemDaoConfig;

    private final UserItemDao userItemDao;
    private final TrendingItemDao trendingItemDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The configuration is cloned so that the identity scope set up next belongs to this
        // session alone and not to the shared map entry.
        userItemDaoConfig = daoConfigMap.get(UserItemDao.class).clone();
        userItemDaoConfig.initIdentityScope(type);

        trendingItemDaoConfig = daoConfigMap.get(TrendingItemDao.class).clone();
        trendingItemDaoConfig.initIdentityScope(type);

        userItemDao = new UserItemDao(userItemDaoConfig, this);
        trendingItemDao = new TrendingItemDao(trendingItemDaoConfig, this);

        registerDao(UserItem.class, userItemDao);
        registerDao(TrendingItem.class, trendingItemDao);
    }

    public void clear() {
        userItemDaoConfig.getIdentityScope().clear();
        trendingItemDaoConfig.getIdentityScope().clear();
    }

    public UserItemDao getUserItemDao() {
        return userItemDao;
    }

    public TrendingItemDao getTrendingItemDao() {
        return trendingItemDao;
    }

}
