/*
 * Supplies the Moshi instance from AppModule.provideMoshi; the component caches it, so Retrofit,
 * the BLE manager and both view models share one instance.
 */
package com.talvivan.ovfactoryconfig.di;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MoshiFactory implements Factory<Moshi> {
   private final AppModule module;

   public MoshiFactory(AppModule module) {
      this.module = module;
   }

   public static MoshiFactory create(AppModule module) {
      return new MoshiFactory(module);
   }

   public static Moshi provideMoshi(AppModule module) {
      Moshi moshi = module.provideMoshi();
      // A null from the module throws NullPointerException here.
      Preconditions.checkNotNull(moshi, "Cannot return null from a non-@Nullable @Provides method");
      return (Moshi)moshi;
   }

   @Override
   public Moshi get() {
      return provideMoshi(this.module);
   }
}
