package mobile9;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: {@code mvn -q test-compile exec:java [-Dexec.args=start.png]} runs {@link StartScreen}
 * (the API stand-in, then MainActivity in Robolectric) and exits 0 when the home screen showed.
 */
public class Launch {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) {
            System.setProperty("shot.file", args[0]);
        }
        Result result = new JUnitCore().run(Request.method(StartScreen.class, "start"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric leaves non-daemon threads running, which would keep exec:java waiting forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
