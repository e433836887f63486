package app.shell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.main.AppContext;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void featuresTheAppTurnsOffAreNotAllowed() {
        AppContext host = Robolectric.buildActivity(AppContext.class).setup().get();
        assertFalse(host.isAllowed("audio-goto-next-book"));
        assertTrue(host.isAllowed("hide-empty-chapters"));
        assertTrue(host.isAllowed("unknown-feature"));
    }
}
