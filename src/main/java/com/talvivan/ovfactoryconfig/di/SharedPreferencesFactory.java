/*
 * Produces SharedPreferences by passing the Application from applicationProvider to
 * AppModule.provideSharedPreferences. The component wraps this factory in DoubleCheck, and the
 * same instance reaches the activity and the login view model.
 */
package com.talvivan.ovfactoryconfig.di;

import android.app.Application;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPreferencesFactory implements Factory<SharedPreferences> {
   private final AppModule module;
   private final Provider<Application> applicationProvider;

   public SharedPreferencesFactory(AppModule module, Provider<Application> applicationProvider) {
      this.module = module;
      this.applicationProvider = applicationProvider;
   }

   public static SharedPreferencesFactory create(AppModule module, Provider<Application> applicationProvider) {
      return new SharedPreferencesFactory(module, applicationProvider);
   }

   public static SharedPreferences provideSharedPreferences(AppModule module, Application application) {
      SharedPreferences preferences = module.provideSharedPreferences(application);
      // A null from the module becomes a NullPointerException at this point rather than surfacing
      // later in a consumer.
      Preconditions.checkNotNull(preferences, "Cannot return null from a non-@Nullable @Provides method");
      return (SharedPreferences)preferences;
   }

   @Override
   public SharedPreferences get() {
      // The Application is fetched from its provider on each call, before the module is asked for
      // preferences.
      return provideSharedPreferences(this.module, this.applicationProvider.get());
   }
}
