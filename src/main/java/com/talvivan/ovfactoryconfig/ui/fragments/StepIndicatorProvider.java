/*
 * Supplies a StepIndicator made by StepIndicatorFactory.createStepIndicator for a Context fetched
 * from the context provider. The constructor and create only store the two inputs, and get passes
 * them to the static provideStepIndicator, which does the work. A null from the factory becomes an
 * exception rather than a result.
 */
package com.talvivan.ovfactoryconfig.ui.fragments;

import android.content.Context;

import com.talvivan.ovfactoryconfig.fragments.StepIndicator;
import com.talvivan.ovfactoryconfig.fragments.StepIndicatorFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StepIndicatorProvider implements Factory<StepIndicator> {
   private final StepIndicatorFactory stepIndicatorFactory;
   private final Provider<Context> contextProvider;

   public StepIndicatorProvider(StepIndicatorFactory stepIndicatorFactory, Provider<Context> contextProvider) {
      this.stepIndicatorFactory = stepIndicatorFactory;
      this.contextProvider = contextProvider;
   }

   public static StepIndicatorProvider create(StepIndicatorFactory stepIndicatorFactory, Provider<Context> contextProvider) {
      return new StepIndicatorProvider(stepIndicatorFactory, contextProvider);
   }

   public static StepIndicator provideStepIndicator(StepIndicatorFactory stepIndicatorFactory, Context context) {
      StepIndicator stepIndicator = stepIndicatorFactory.createStepIndicator(context);
      // Dagger's check throws NullPointerException with this message when the factory returns
      // null, so get never hands out null.
      Preconditions.checkNotNull(stepIndicator, "Cannot return null from a non-@Nullable @Provides method");
      return stepIndicator;
   }

   @Override
   public StepIndicator get() {
      // The context provider is asked again on every call and nothing is cached, so each get
      // builds a new indicator.
      return provideStepIndicator(this.stepIndicatorFactory, this.contextProvider.get());
   }
}
