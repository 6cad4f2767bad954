/*
 * Supplies the Application held by AppModule, fetched from the module again on every get(); the
 * component wraps it in DoubleCheck, so the module is read once.
 */
package com.talvivan.ovfactoryconfig.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationFactory implements Factory<Application> {
   private final AppModule module;

   public ApplicationFactory(AppModule module) {
      this.module = module;
   }

   public static ApplicationFactory create(AppModule module) {
      return new ApplicationFactory(module);
   }

   public static Application provideApplication(AppModule module) {
      Application application = module.getApplication();
      // A null from the module fails here with NullPointerException instead of reaching
      // dependents.
      Preconditions.checkNotNull(application, "Cannot return null from a non-@Nullable @Provides method");
      return (Application)application;
   }

   @Override
   public Application get() {
      return provideApplication(this.module);
   }
}
