/*
 * Supplies the HostSelectionInterceptor from NetworkModule to Dagger. It needs no other
 * dependency, and each get() calls the module again with no caching in this class.
 */
package com.talvivan.ovfactoryconfig.http;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HostSelectionInterceptorFactory implements Factory<HostSelectionInterceptor> {
   private final NetworkModule module;

   public HostSelectionInterceptorFactory(NetworkModule module) {
      this.module = module;
   }

   public static HostSelectionInterceptorFactory create(NetworkModule module) {
      return new HostSelectionInterceptorFactory(module);
   }

   public static HostSelectionInterceptor provideHostSelectionInterceptor(NetworkModule module) {
      HostSelectionInterceptor interceptor = module.createHostSelectionInterceptor();
      // A null from the module throws NullPointerException at once rather than being injected.
      Preconditions.checkNotNull(interceptor, "Cannot return null from a non-@Nullable @Provides method");
      return interceptor;
   }

   @Override
   public HostSelectionInterceptor get() {
      return provideHostSelectionInterceptor(this.module);
   }
}
