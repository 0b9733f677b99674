/*
 * Supplies the RecordingScheduleDao to dagger. create stores a BririRoDatabase provider, and each
 * get reads the database from that provider and delegates to
 * DatabaseModule.INSTANCE.provideRecordingScheduleDao, which produces the DAO.
 */
package com.bririro.app.di;

import com.bririro.data.local.BririRoDatabase;
import com.bririro.data.local.dao.RecordingScheduleDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideRecordingScheduleDaoFactory implements Factory<RecordingScheduleDao> {
  private final Provider<BririRoDatabase> dbProvider;

  public DatabaseModule_ProvideRecordingScheduleDaoFactory(
      Provider<BririRoDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RecordingScheduleDao get() {
    // This factory keeps no DAO of its own; the database is fetched again on each call.
    return provideRecordingScheduleDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideRecordingScheduleDaoFactory create(
      Provider<BririRoDatabase> dbProvider) {
    return new DatabaseModule_ProvideRecordingScheduleDaoFactory(dbProvider);
  }

  public static RecordingScheduleDao provideRecordingScheduleDao(BririRoDatabase db) {
    // A null from the module method makes checkNotNullFromProvides throw, stopping injection at
    // this point.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideRecordingScheduleDao(db));
  }
}
