/*
 * Serves ViewModelProvider requests by looking up the requested class in the injected map and
 * returning what its provider yields.
 */
package com.talvivan.ovfactoryconfig.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import javax.inject.Provider;

/**
 * Builds the app's view models from the graph's providers, keyed by view model class.
 */
public final class ViewModelFactory implements ViewModelProvider.Factory {
   private final Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelProviders;

   public ViewModelFactory(Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelProviders) {
      this.viewModelProviders = viewModelProviders;
   }

   @NonNull
   @Override
   @SuppressWarnings("unchecked")
   public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
      // The lookup is by exact class, so a subclass of a registered view model finds no entry and
      // is rejected below.
      Provider<ViewModel> provider = viewModelProviders.get(modelClass);
      if (provider == null) {
         throw new IllegalArgumentException("Unknown view model class " + modelClass);
      }
      // The cast is unchecked and holds only while the map pairs each class with a provider of
      // that class.
      return (T) provider.get();
   }
}
