/*
 * Holds one greenDAO session. The constructor copies the shared per-DAO configurations, gives each
 * copy an identity scope of the requested type and builds the user, video-info and video-cache
 * DAOs on those copies. It then registers each DAO under its entity class so the session's generic
 * entity methods can find it. The getters return the same DAO instances for the session's
 * lifetime.
 */
package dao.nordarex.wsview;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userDaoConfig;
    private final DaoConfig videoInfoDaoConfig;
    private final DaoConfig videoCacheDaoConfig;

    private final UserDao userDao;
    private final VideoInfoDao videoInfoDao;
    private final VideoCacheDao videoCacheDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope private to this session instead of writing it into the
        // map's shared config. Each get assumes the map has an entry for that DAO class, otherwise
        // clone is called on null.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        videoInfoDaoConfig = daoConfigMap.get(VideoInfoDao.class).clone();
        videoInfoDaoConfig.initIdentityScope(type);

        videoCacheDaoConfig = daoConfigMap.get(VideoCacheDao.class).clone();
        videoCacheDaoConfig.initIdentityScope(type);

        userDao = new UserDao(userDaoConfig, this);
        videoInfoDao = new VideoInfoDao(videoInfoDaoConfig, this);
        videoCacheDao = new VideoCacheDao(videoCacheDaoConfig, this);

        registerDao(User.class, userDao);
        registerDao(VideoInfo.class, videoInfoDao);
        registerDao(VideoCache.class, videoCacheDao);
    }
    
    /**
     * Drops the cached entities from the three identity scopes, so later loads read rows from the
     * database again; the tables are untouched.
     */
    public void clear() {
        userDaoConfig.getIdentityScope().clear();
        videoInfoDaoConfig.getIdentityScope().clear();
        videoCacheDaoConfig.getIdentityScope().clear();
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public VideoInfoDao getVideoInfoDao() {
        return videoInfoDao;
    }

    public VideoCacheDao getVideoCacheDao() {
        return videoCacheDao;
    }

}
