/*
 * Supplies CastMediaRequestFactory objects through dagger's Factory interface: create always
 * returns one shared factory object, and each get builds a fresh instance through newInstance.
 */
package com.bririro.app.cast;

import dagger.internal.Factory;

public final class CastMediaRequestFactory_Factory implements Factory<CastMediaRequestFactory> {
  @Override
  public CastMediaRequestFactory get() {
    return newInstance();
  }

  public static CastMediaRequestFactory_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CastMediaRequestFactory newInstance() {
    return new CastMediaRequestFactory();
  }

  /**
   * Nested holder class defers building the shared factory until create first reads INSTANCE,
   * relying on Java's lazy class initialization.
   */
  private static final class InstanceHolder {
    static final CastMediaRequestFactory_Factory INSTANCE = new CastMediaRequestFactory_Factory();
  }
}
