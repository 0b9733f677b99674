/*
 * Supplies the RecordingStorageDao to dagger. The factory holds a BririRoDatabase provider given
 * to create or the constructor; get reads the database from it and the static method asks
 * DatabaseModule.INSTANCE.provideRecordingStorageDao for the DAO.
 */
package com.bririro.app.di;

import com.bririro.data.local.BririRoDatabase;
import com.bririro.data.local.dao.RecordingStorageDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideRecordingStorageDaoFactory implements Factory<RecordingStorageDao> {
  private final Provider<BririRoDatabase> dbProvider;

  public DatabaseModule_ProvideRecordingStorageDaoFactory(Provider<BririRoDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public RecordingStorageDao get() {
    // No DAO is cached here, so each get reads the database from the provider again.
    return provideRecordingStorageDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideRecordingStorageDaoFactory create(
      Provider<BririRoDatabase> dbProvider) {
    return new DatabaseModule_ProvideRecordingStorageDaoFactory(dbProvider);
  }

  public static RecordingStorageDao provideRecordingStorageDao(BririRoDatabase db) {
    // The result is checked with checkNotNullFromProvides, which throws rather than let a null DAO
    // be injected.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideRecordingStorageDao(db));
  }
}
