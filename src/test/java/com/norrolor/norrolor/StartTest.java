package com.norrolor.norrolor;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.norrolor.norrolor.A_Series.A1;
import com.norrolor.norrolor.main.App;
import com.norrolor.norrolor.main.Splash;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsSplashThenAsksForTheCustomer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Activity splash = host.launch();

        assertTrue(splash instanceof Splash);
        assertEquals(Arrays.asList("Tools for", "efficient", "living"),
                Host.texts(splash.getWindow().getDecorView()));
        // A1 follows only once REST has posted the customer that the backend stand-in returned.
        assertNotNull(host.await(A1.class, 10000));
    }

    @Test
    public void loginScreenShowsTheFormAndTheWelcomeImage() {
        Activity a1 = host.start(new Intent(RuntimeEnvironment.getApplication(), A1.class), -1);
        host.run(300);

        ImageView image = (ImageView) a1.findViewById(R.id.welcome_image);
        assertNotNull(image.getDrawable());
        tap(a1.findViewById(R.id.login));
        host.run(500);
        assertTrue(a1.findViewById(R.id.email).isShown());
        assertTrue(a1.findViewById(R.id.password).isShown());
    }
}
