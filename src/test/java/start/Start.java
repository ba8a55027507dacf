package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app under Robolectric (the README's start command) and runs StartScenario. */
public final class Start {
    public static void main(String[] args) {
        // surefire's argLine is not used by exec:java
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(StartScenario.class);
        for (Failure f : r.getFailures()) {
            System.out.println("START failed: " + f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
