// Part of the Android host stand-in: lets time pass on the simulated phone while the app's
// Bluetooth thread works, and finds views as a person would, by their text.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowDialog;

public final class Host {
    private Host() {
    }

    /**
     * Runs the main looper in 10 ms steps of phone time, giving the app's other threads (Bluetooth,
     * HTTP) a few real milliseconds each step, until the condition holds.
     */
    public static boolean waitUntil(BooleanSupplier condition, long phoneMillis) {
        for (long waited = 0; waited <= phoneMillis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets the given phone time pass, at about the pace of real time. */
    public static void pass(long phoneMillis) {
        waitUntil(() -> false, phoneMillis);
    }

    /** Lets the given phone time pass at once, running what falls due on the main thread. */
    public static void skip(long phoneMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(phoneMillis));
    }

    /** The shown view whose text is the given text, or null. */
    public static View findByText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog on top, if one is shown, else null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks the view with the given text in the dialog on top, if one is shown. */
    public static boolean clickInDialog(String text) {
        Dialog dialog = shownDialog();
        return dialog != null && click(dialog.getWindow().getDecorView(), text);
    }

    /** Clicks the shown view with the given text, or its nearest clickable parent, if enabled. */
    public static boolean click(Activity activity, String text) {
        return click(activity.getWindow().getDecorView(), text);
    }

    static boolean click(View root, String text) {
        View named = named(root, text);
        return named != null && tap(named);
    }

    /** Taps a view found by named(), through its nearest clickable parent, unless that is disabled. */
    public static boolean tap(View named) {
        if (!enabled(named)) {
            return false;
        }
        clickable(named).performClick();
        return true;
    }

    /** The shown view under root with the given text (or description) and a clickable parent, or null. */
    public static View named(View root, String text) {
        boolean named = root instanceof TextView ? text.contentEquals(((TextView) root).getText())
                : text.contentEquals(String.valueOf(root.getContentDescription()));
        if (named && root.isShown() && clickable(root) != null) {
            return root;
        }
        if (root instanceof ViewGroup && root.isShown()) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = named(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a person could tap it: neither it nor a parent up to the clickable one is disabled. */
    private static boolean enabled(View named) {
        for (View view = named; view != null; view = parent(view)) {
            if (!view.isEnabled()) {
                return false;
            }
            if (view.isClickable()) {
                return true;
            }
        }
        return false;
    }

    private static View clickable(View named) {
        View view = named;
        while (view != null && !view.isClickable()) {
            view = parent(view);
        }
        return view;
    }

    private static View parent(View view) {
        return view.getParent() instanceof View ? (View) view.getParent() : null;
    }
}
