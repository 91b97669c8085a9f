/*
 * Builds and holds one greenDAO DAO for each of five entity types over a single SQLite database.
 * For each type, the constructor clones the shared config from the map and gives the clone an
 * identity scope of the requested type. It then wraps that config in its DAO and registers the DAO
 * under its entity class. The getters return these same DAO instances for the whole life of the
 * session. clear empties every identity scope.
 */
package air.mobi.xy3d.comics.model;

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

    /**
     * Each config is a per-session clone, so the identity scope set up on it does not touch the
     * shared map's configs or any other session built from them.
     */
    private final DaoConfig weUserDataDaoConfig;
    private final WeUserDataDao weUserDataDao;

    private final DaoConfig weModelAccountDaoConfig;
    private final WeModelAccountDao weModelAccountDao;

    private final DaoConfig weModelAvatarDaoConfig;
    private final WeModelAvatarDao weModelAvatarDao;

    private final DaoConfig weModelSnsUserDaoConfig;
    private final WeModelSnsUserDao weModelSnsUserDao;

    private final DaoConfig weModelComicDaoConfig;
    private final WeModelComicDao weModelComicDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for each of the five DAO classes; a missing one makes get
        // return null and the clone call throw NullPointerException.
        weUserDataDaoConfig = daoConfigMap.get(WeUserDataDao.class).clone();
        weUserDataDaoConfig.initIdentityScope(type);

        weModelAccountDaoConfig = daoConfigMap.get(WeModelAccountDao.class).clone();
        weModelAccountDaoConfig.initIdentityScope(type);

        weModelAvatarDaoConfig = daoConfigMap.get(WeModelAvatarDao.class).clone();
        weModelAvatarDaoConfig.initIdentityScope(type);

        weModelSnsUserDaoConfig = daoConfigMap.get(WeModelSnsUserDao.class).clone();
        weModelSnsUserDaoConfig.initIdentityScope(type);

        weModelComicDaoConfig = daoConfigMap.get(WeModelComicDao.class).clone();
        weModelComicDaoConfig.initIdentityScope(type);

        // DAOs are created only after every config has its identity scope, so each DAO starts with
        // its scope already in place.
        weUserDataDao = new WeUserDataDao(weUserDataDaoConfig, this);
        weModelAccountDao = new WeModelAccountDao(weModelAccountDaoConfig, this);
        weModelAvatarDao = new WeModelAvatarDao(weModelAvatarDaoConfig, this);
        weModelSnsUserDao = new WeModelSnsUserDao(weModelSnsUserDaoConfig, this);
        weModelComicDao = new WeModelComicDao(weModelComicDaoConfig, this);

        // Registering maps each entity class to its DAO, which lets the generic AbstractDaoSession
        // operations find the right DAO from an entity object.
        registerDao(WeUserData.class, weUserDataDao);
        registerDao(WeModelAccount.class, weModelAccountDao);
        registerDao(WeModelAvatar.class, weModelAvatarDao);
        registerDao(WeModelSnsUser.class, weModelSnsUserDao);
        registerDao(WeModelComic.class, weModelComicDao);
    }
    
    /**
     * Drops the cached entities held in the identity scopes without deleting any database rows.
     * Later loads have to read from the database again instead of returning the cached objects.
     */
    public void clear() {
        weUserDataDaoConfig.getIdentityScope().clear();
        weModelAccountDaoConfig.getIdentityScope().clear();
        weModelAvatarDaoConfig.getIdentityScope().clear();
        weModelSnsUserDaoConfig.getIdentityScope().clear();
        weModelComicDaoConfig.getIdentityScope().clear();
    }

    public WeUserDataDao getWeUserDataDao() {
        return weUserDataDao;
    }

    public WeModelAccountDao getWeModelAccountDao() {
        return weModelAccountDao;
    }

    public WeModelAvatarDao getWeModelAvatarDao() {
        return weModelAvatarDao;
    }

    public WeModelSnsUserDao getWeModelSnsUserDao() {
        return weModelSnsUserDao;
    }

    public WeModelComicDao getWeModelComicDao() {
        return weModelComicDao;
    }

}
