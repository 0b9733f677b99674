/*
 * Supplies the ProviderDao to dagger. create wraps a BririRoDatabase provider, and each get pulls
 * the database from it and passes it to DatabaseModule.INSTANCE.provideProviderDao, so the DAO
 * comes from that module method.
 */
package com.bririro.app.di;

import com.bririro.data.local.BririRoDatabase;
import com.bririro.data.local.dao.ProviderDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideProviderDaoFactory implements Factory<ProviderDao> {
  private final Provider<BririRoDatabase> dbProvider;

  public DatabaseModule_ProvideProviderDaoFactory(Provider<BririRoDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ProviderDao get() {
    return provideProviderDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideProviderDaoFactory create(
      Provider<BririRoDatabase> dbProvider) {
    return new DatabaseModule_ProvideProviderDaoFactory(dbProvider);
  }

  public static ProviderDao provideProviderDao(BririRoDatabase db) {
    // checkNotNullFromProvides throws if the module method returns null, so a missing DAO fails
    // here rather than later where it is injected.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideProviderDao(db));
  }
}
