package de.velvitra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import de.velvitra.android.AppTest;
import de.velvitra.android.R;
import de.velvitra.android.ui.activities.LoginActivity;

import org.junit.Test;

public class StartupTest extends AppTest {

    @Test
    public void newUserLandsOnLoginScreen() {
        Activity screen = launch(null);
        assertTrue(screen instanceof LoginActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_button).getVisibility());
    }
}
