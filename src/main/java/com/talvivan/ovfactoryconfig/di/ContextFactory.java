/*
 * Supplies the Context from AppModule.provideContext on each get(); the component caches it in
 * DoubleCheck and feeds it to Retrofit, the BLE manager and the step indicator.
 */
package com.talvivan.ovfactoryconfig.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
   private final AppModule module;

   public ContextFactory(AppModule module) {
      this.module = module;
   }

   public static ContextFactory create(AppModule module) {
      return new ContextFactory(module);
   }

   public static Context provideContext(AppModule module) {
      Context context = module.provideContext();
      // Fails with NullPointerException if the module returns null.
      Preconditions.checkNotNull(context, "Cannot return null from a non-@Nullable @Provides method");
      return (Context)context;
   }

   @Override
   public Context get() {
      return provideContext(this.module);
   }
}
