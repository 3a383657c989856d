// Stand-in for the APICloud engine's host program, and the start: under Robolectric it opens a
// page (Engine) whose module talks to the cloud at API_HOST, then runs script calls, one a line,
// from SCRIPT or standard input: "METHOD {json}" calls jsmethod_METHOD, "sleep MS" waits while
// delivering; at the end, replies still on their way get a second. Each reply is printed as
// "METHOD <- {json}"; the log goes to standard error.
// Start: EngineHost API_HOST [SCRIPT]
package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EngineHost {

    public static void main(String[] args) {
        System.setProperty("engine.host", args[0]);
        System.setProperty("engine.script", args.length > 1 ? args[1] : "");
        Result result = new JUnitCore().run(EngineHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.err;
        Engine engine = new Engine(Robolectric.buildActivity(Activity.class).setup().get(), System.getProperty("engine.host"));
        String script = System.getProperty("engine.script");
        BufferedReader in = new BufferedReader(script.isEmpty() ? new InputStreamReader(System.in) : new FileReader(script));
        for (String line; (line = in.readLine()) != null; ) {
            final String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            if (call[0].equals("sleep")) {
                Engine.deliver(Long.parseLong(call[1]));
            } else {
                engine.call(call[0], call.length > 1 ? call[1] : "{}", ret -> System.out.println(call[0] + " <- " + ret));
                Engine.deliver(0);
            }
        }
        // replies to the last calls may still be on their way
        Engine.deliver(1000);
    }
}
