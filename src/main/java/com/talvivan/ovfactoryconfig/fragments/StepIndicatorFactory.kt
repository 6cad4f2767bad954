/*
 * Builds StepIndicator instances bound to the activity given at construction, with the context
 * supplied on each call.
 */
package com.talvivan.ovfactoryconfig.fragments

import android.content.Context
import com.talvivan.ovfactoryconfig.FactoryConfigActivity

class StepIndicatorFactory(private val activity: FactoryConfigActivity) {
    fun createStepIndicator(context: Context): StepIndicator {
        return StepIndicator(activity, context)
    }
}
