/*
 * Builds one session over a database that holds the paper and record DAOs. Each DAO gets its own
 * clone of the shared config, set to the requested identity scope, and is then registered under
 * its entity class so that the base session's generic calls reach it.
 */
package com.zalnolio.camera.generatedocument.database;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DocumentDaoSession extends AbstractDaoSession {

    private final DaoConfig paperDaoConfig;
    private final DaoConfig recordDaoConfig;

    private final PaperDao paperDao;
    private final RecordDao recordDao;

    public DocumentDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set here out of the config map that other sessions
        // reuse.
        paperDaoConfig = daoConfigMap.get(PaperDao.class).clone();
        paperDaoConfig.initIdentityScope(type);

        recordDaoConfig = daoConfigMap.get(RecordDao.class).clone();
        recordDaoConfig.initIdentityScope(type);

        paperDao = new PaperDao(paperDaoConfig, this);
        recordDao = new RecordDao(recordDaoConfig, this);

        registerDao(PaperEntity.class, paperDao);
        registerDao(RecordEntity.class, recordDao);
    }

    public PaperDao getPaperDao() {
        return paperDao;
    }

    public RecordDao getRecordDao() {
        return recordDao;
    }

}
