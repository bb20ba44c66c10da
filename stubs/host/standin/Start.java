// The host's start of the app under Robolectric, a stand-in (see the class comment).
package standin;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's start of the app, not part of it: the backend stand-in and the MQTT broker on
 * loopback, then the launcher activity under Robolectric with App as its application. Prints each
 * screen it reaches and writes the last one to target/screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @BeforeClass
    public static void backend() throws Exception {
        Backend backend = Backend.start(0);
        backend.setMqttUrl(Broker.start().url());
        System.setProperty("norrolor.apiUrl", backend.baseUrl());
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.print = true;
        host.launch();
        host.run(Long.getLong("seconds", 5) * 1000);
        host.screenshot("target/screen.png");
    }
}
