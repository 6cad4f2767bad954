// Stand-in for Firebase Crashlytics, which no registry here serves. It keeps the log lines the app
// sends in memory (newest last) instead of uploading them, so a run or a test can read them.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        lines.add(message);
    }

    /** The lines logged so far. */
    public List<String> getLoggedLines() {
        return new ArrayList<>(lines);
    }
}
