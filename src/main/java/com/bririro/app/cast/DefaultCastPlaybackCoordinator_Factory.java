/*
 * Builds DefaultCastPlaybackCoordinator objects for dagger from a CastManager provider. create
 * wraps the given provider in a new factory, and each get asks that provider for a CastManager and
 * hands it to newInstance, which calls the coordinator constructor.
 */
package com.bririro.app.cast;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DefaultCastPlaybackCoordinator_Factory implements Factory<DefaultCastPlaybackCoordinator> {
  private final Provider<CastManager> castManagerProvider;

  public DefaultCastPlaybackCoordinator_Factory(Provider<CastManager> castManagerProvider) {
    this.castManagerProvider = castManagerProvider;
  }

  @Override
  public DefaultCastPlaybackCoordinator get() {
    // A CastManager is requested on every get, so whether coordinators share one depends on how
    // the provider is scoped.
    return newInstance(castManagerProvider.get());
  }

  public static DefaultCastPlaybackCoordinator_Factory create(
      Provider<CastManager> castManagerProvider) {
    return new DefaultCastPlaybackCoordinator_Factory(castManagerProvider);
  }

  public static DefaultCastPlaybackCoordinator newInstance(CastManager castManager) {
    return new DefaultCastPlaybackCoordinator(castManager);
  }
}
