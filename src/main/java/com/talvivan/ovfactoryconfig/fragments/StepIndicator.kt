/*
 * Drives a three-step progress strip in the activity, made of three indicator images and three
 * labels that are fetched once from the activity's layout. Each step is painted as done, current
 * or pending. setStep routes a step number to one of four display methods, and each of those
 * records the number in currentStep and retints the icons and labels it touches. State 4 marks
 * every step done. Colours follow one scheme: done is colorPrimaryDark with a check icon, current
 * is colorAccent with a filled circle, and pending is lightGray with an empty circle.
 */
package com.talvivan.ovfactoryconfig.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.talvivan.ovfactoryconfig.FactoryConfigActivity
import com.talvivan.ovfactoryconfig.R

/**
 * Controls the state of the three step indicators.
 *
 * Used to indicate which step the user is on and whether that step was completed.
 * The user is always on a step and that step changes as they go through all the tasks
 * needed to configure the OV. It's also used to indicate the user completed the
 * process.
 *
 */
class StepIndicator(activity: FactoryConfigActivity, context: Context) {
    /**
     * Views are looked up at construction, so the activity's content view must already contain
     * these ids when this object is created.
     */
    private val stepOneIndicator: ImageView = activity.findViewById(R.id.step_one_indicator)
    private val stepTwoIndicator: ImageView = activity.findViewById(R.id.step_two_indicator)
    private val stepThreeIndicator: ImageView = activity.findViewById(R.id.step_three_indicator)
    private val stepOneLabel: TextView = activity.findViewById(R.id.step_one_label)
    private val stepTwoLabel: TextView = activity.findViewById(R.id.step_two_label)
    private val stepThreeLabel: TextView = activity.findViewById(R.id.step_three_label)
    /**
     * Holds the last state shown, from 1 to 4, which callers can read but only the show and set
     * methods can change. It starts at 1 even though nothing is tinted until one of those methods
     * runs.
     */
    var currentStep = 1
        private set
    private val context = context

    /**
     * Wraps the drawable so DrawableCompat can apply the tint across API levels, resolves the
     * colour resource against the stored context, and sets the result on the given image view.
     */
    private fun tintIndicator(indicatorDrawable: Drawable, tintColor: Int, indicator: ImageView) {
        val wrappedDrawable = DrawableCompat.wrap(indicatorDrawable)
        DrawableCompat.setTint(
                wrappedDrawable,
                ContextCompat.getColor(context, tintColor)
        )
        indicator.setImageDrawable(wrappedDrawable)
    }

    // Indicate that all three steps were completed
    fun setAllDone() {
        // 4 is the value setStep maps back to this method, so passing currentStep to setStep
        // redraws this state.
        currentStep = 4
        val stepDoneDrawable = AppCompatResources.getDrawable(
                context, R.drawable.ic_step_done_black_24dp)
        // If the drawable cannot be loaded, the icons keep their previous images, but the labels
        // below are still recoloured.
        if (stepDoneDrawable != null) {
            tintIndicator(stepDoneDrawable, R.color.colorPrimaryDark, stepOneIndicator)
            tintIndicator(stepDoneDrawable, R.color.colorPrimaryDark, stepTwoIndicator)
            tintIndicator(stepDoneDrawable, R.color.colorPrimaryDark, stepThreeIndicator)
        }
        stepOneLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        stepTwoLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        stepThreeLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
    }

    /**
     * Marks step one current and steps two and three pending. Because it repaints all three icons
     * and all three labels, it returns the strip to the start from any other state.
     */
    fun showStepOne() {
        currentStep = 1
        val currentStepDrawable = AppCompatResources.getDrawable(
                context, R.drawable.ic_current_step_black_24dp)
        if (currentStepDrawable != null) {
            tintIndicator(currentStepDrawable, R.color.colorAccent, stepOneIndicator)
        }
        val emptyStepDrawable = AppCompatResources.getDrawable(
                context, R.drawable.ic_empty_circle_black_24dp)
        if (emptyStepDrawable != null) {
            tintIndicator(emptyStepDrawable, R.color.lightGray, stepTwoIndicator)
            tintIndicator(emptyStepDrawable, R.color.lightGray, stepThreeIndicator)
        }
        stepOneLabel.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        stepTwoLabel.setTextColor(ContextCompat.getColor(context, R.color.lightGray))
        stepThreeLabel.setTextColor(ContextCompat.getColor(context, R.color.lightGray))
    }

    /**
     * Marks step one done, step two current and step three's icon pending. The step three label's
     * colour is not set here, so it keeps whatever colour the previous state gave it.
     */
    fun showStepTwo() {
        currentStep = 2
        // Change step one circle to a check circle
        val stepDoneDrawable = AppCompatResources.getDrawable(
                context, R.drawable.ic_step_done_black_24dp)
        if (stepDoneDrawable != null) {
            tintIndicator(stepDoneDrawable, R.color.colorPrimaryDark, stepOneIndicator)
        }
        stepOneLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))

        // Make step two have a filled circle
        val currentStepDrawable = AppCompatResources.getDrawable(
                context, R.drawable.ic_current_step_black_24dp)
        if (currentStepDrawable != null) {
            tintIndicator(currentStepDrawable, R.color.colorAccent, stepTwoIndicator)
        }
        stepTwoLabel.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))

        // make step three gray empty circle
        val emptyStepDrawable = AppCompatResources.getDrawable(
                context, R.drawable.ic_empty_circle_black_24dp)
        if (emptyStepDrawable != null) {
            tintIndicator(emptyStepDrawable, R.color.lightGray, stepThreeIndicator)
        }
    }
    /**
     * Marks steps one and two done and step three current, with its label in colorAccent. Nothing
     * is painted as pending because no later step exists.
     */
    fun showStepThree() {
        currentStep = 3
        // Make steps 1 and 2 have checks
        val stepDoneDrawable = AppCompatResources.getDrawable(
                context, R.drawable.ic_step_done_black_24dp)
        if (stepDoneDrawable != null) {
            tintIndicator(stepDoneDrawable, R.color.colorPrimaryDark, stepOneIndicator)
            tintIndicator(stepDoneDrawable, R.color.colorPrimaryDark, stepTwoIndicator)
        }
        stepOneLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        stepTwoLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        // Make step three have a filled circle
        val currentStepDrawable = AppCompatResources.getDrawable(
                context, R.drawable.ic_current_step_black_24dp)
        if (currentStepDrawable != null) {
            tintIndicator(currentStepDrawable, R.color.colorAccent, stepThreeIndicator)
        }
        stepThreeLabel.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
    }

    /**
     * Maps a step number to its display. For example, setStep(2) puts a check on step one, fills
     * step two in colorAccent and greys step three's icon. A value outside 1 to 4 matches no
     * branch and changes nothing, including currentStep.
     */
    fun setStep(step: Int) {
        when (step) {
            1 -> showStepOne()
            2 -> showStepTwo()
            3 -> showStepThree()
            4 -> setAllDone()
        }
    }
}
