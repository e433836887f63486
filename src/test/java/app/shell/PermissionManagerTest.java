/*
 * Checks which Android permissions PermissionManager asks for at different SDK levels, and that
 * the host activity passes request results on. Tests overwrite Build.VERSION.SDK_INT by
 * reflection, and the After method puts back the value read when the test object was made.
 * ensurePermissions gets a MediaRequest stub saying whether media and storage access are needed. A
 * false return goes with a new request, which is checked against the code and names Robolectric
 * last recorded.
 */
package app.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import app.main.AppContext;
import common.Permission;
import model.MediaRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String AUDIO = "android.permission.READ_MEDIA_AUDIO";
    private static final String VIDEO = "android.permission.READ_MEDIA_VIDEO";
    private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Read when the test object is created, before any test changes it, so restoreSdk can undo the
     * change.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final AppContext host = Robolectric.buildActivity(AppContext.class).setup().get();
    private final PermissionManager permissions = host.getPermissionManager();

    @After
    public void restoreSdk() {
        setSdk(sdk);
    }

    private static void setSdk(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    /**
     * A MediaRequest whose two answers are fixed by the arguments.
     */
    private static MediaRequest media(boolean media, boolean storage) {
        return new MediaRequest() {
            public boolean needsMediaAccess() {
                return media;
            }

            public boolean needsStorageAccess() {
                return storage;
            }
        };
    }

    /**
     * Compares only the most recent request, so an unchanged code after a call shows that the call
     * asked for nothing.
     */
    private void assertRequested(int requestCode, String... names) {
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(names, request.requestedPermissions);
    }

    @Test
    public void api33AndUpAsksForMediaByType() {
        // At level 33 the names asked for depend on the request and the third argument: (true,
        // true, 502) asks for audio and video, and (true, false, 501) for video alone.
        setSdk(33);
        assertFalse(permissions.ensurePermissions(media(true, true), 7, 502));
        assertRequested(7, AUDIO, VIDEO);
        assertFalse(permissions.ensurePermissions(media(true, false), 8, 501));
        assertRequested(8, VIDEO);
        assertFalse(permissions.requestNotificationPermission(9));
        assertRequested(9, Permission.POST_NOTIFICATIONS.getManifestName());

        // Once audio is granted the same request returns true; a null request and write storage
        // also need nothing, and the last request stays code 9.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        assertTrue(permissions.ensurePermissions(media(true, true), 10, 500));
        assertTrue(permissions.ensurePermissions(null, 10, 500));
        assertTrue(permissions.requestWriteStorage(10));
        assertRequested(9, Permission.POST_NOTIFICATIONS.getManifestName());
    }

    @Test
    public void olderApisAskForStorage() {
        // At 31 only read storage is asked for, while storage and notification requests return
        // true at once.
        setSdk(31);
        assertFalse(permissions.ensurePermissions(media(true, true), 7, 502));
        assertRequested(7, READ);
        assertTrue(permissions.requestStoragePermission(8));
        assertTrue(permissions.requestNotificationPermission(8));

        // At 29 write storage joins read; requestWriteStorage asks for write alone.
        setSdk(29);
        assertFalse(permissions.ensurePermissions(media(true, true), 9, 500));
        assertRequested(9, READ, WRITE);
        assertFalse(permissions.requestWriteStorage(10));
        assertRequested(10, WRITE);

        // At 22 write storage counts as held, so ensurePermissions returns true and the last
        // request stays code 10.
        setSdk(22);
        assertTrue(PermissionManager.hasPermission(host, Permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(permissions.ensurePermissions(media(true, true), 11, 502));
        assertRequested(10, WRITE);
    }

    @Test
    public void hostPassesResultsOn() {
        // The listener gets the request code and one flag; with one of two permissions denied the
        // flag is false, recorded as -1.
        int[] answer = new int[2];
        permissions.setResultListener((requestCode, granted) -> {
            answer[0] = requestCode;
            answer[1] = granted ? 1 : -1;
        });
        host.onRequestPermissionsResult(4, new String[]{AUDIO, VIDEO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new int[]{4, -1}, answer);
    }
}
