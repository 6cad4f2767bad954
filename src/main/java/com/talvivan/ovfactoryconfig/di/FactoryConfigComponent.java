/*
 * Exposes one operation: building an activity subcomponent around a StepIndicatorFactory.
 */
package com.talvivan.ovfactoryconfig.di;

import com.talvivan.ovfactoryconfig.fragments.StepIndicatorFactory;

public interface FactoryConfigComponent {
    ActivityComponent newActivityComponent(StepIndicatorFactory stepIndicatorFactory);
}
