/*
 * Makes a new ViewModelFactory on each get, wrapping the class-to-provider map that the map
 * provider returns at that call. Constructing this object only stores the map provider.
 */
package com.talvivan.ovfactoryconfig.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class ViewModelFactoryProvider implements Factory<ViewModelFactory> {
   private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelMapProvider;

   public ViewModelFactoryProvider(Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelMapProvider) {
      this.viewModelMapProvider = viewModelMapProvider;
   }

   public static ViewModelFactoryProvider create(Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelMapProvider) {
      return new ViewModelFactoryProvider(viewModelMapProvider);
   }

   @Override
   public ViewModelFactory get() {
      // The map is fetched per call rather than once at construction.
      return new ViewModelFactory(this.viewModelMapProvider.get());
   }
}
