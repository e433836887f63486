package app.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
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
    private static final int AUDIO = 500, VIDEO = 501, BOTH = 502;
    private final int sdk = Build.VERSION.SDK_INT;
    private AppContext host;
    private PermissionManager permissions;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(AppContext.class).setup().get();
        permissions = host.getPermissionManager();
    }

    @After
    public void restoreSdk() {
        setSdk(sdk);
    }

    private static void setSdk(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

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

    private String[] takeRequest(int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        return request.requestedPermissions;
    }

    private static String[] names(Permission... list) {
        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            names[i] = list[i].getManifestName();
        }
        return names;
    }

    @Test
    public void api33AndUpAsksForMediaByTypeAndForNotifications() {
        setSdk(33);
        assertFalse(permissions.ensurePermissions(media(true, true), 7, BOTH));
        assertArrayEquals(names(Permission.READ_MEDIA_AUDIO, Permission.READ_MEDIA_VIDEO), takeRequest(7));
        assertFalse(permissions.ensurePermissions(media(true, false), 8, VIDEO));
        assertArrayEquals(names(Permission.READ_MEDIA_VIDEO), takeRequest(8));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.READ_MEDIA_AUDIO.getManifestName());
        Object last = shadowOf(host).getLastRequestedPermission();
        assertTrue(permissions.ensurePermissions(media(true, true), 9, AUDIO));
        assertTrue(permissions.ensurePermissions(null, 9, AUDIO));
        assertSame(last, shadowOf(host).getLastRequestedPermission());

        assertFalse(permissions.requestNotificationPermission(10));
        assertArrayEquals(names(Permission.POST_NOTIFICATIONS), takeRequest(10));
        assertFalse(permissions.requestStoragePermission(11));
        assertArrayEquals(names(Permission.READ_MEDIA_IMAGES), takeRequest(11));
        assertTrue(permissions.requestWriteStorage(12));
    }

    @Test
    public void hostPassesResultsOn() {
        int[] answer = new int[2];
        permissions.setResultListener((requestCode, granted) -> {
            answer[0] = requestCode;
            answer[1] = granted ? 1 : -1;
        });
        host.onRequestPermissionsResult(4, names(Permission.READ_MEDIA_AUDIO, Permission.READ_MEDIA_VIDEO),
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new int[]{4, -1}, answer);
        host.onRequestPermissionsResult(5, names(Permission.READ_MEDIA_AUDIO),
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new int[]{5, 1}, answer);
    }

    @Test
    public void api30To32ReadsStorageForMediaAndNeedsNoWrite() {
        setSdk(31);
        assertFalse(permissions.ensurePermissions(media(true, true), 7, BOTH));
        assertArrayEquals(names(Permission.READ_EXTERNAL_STORAGE), takeRequest(7));
        Object last = shadowOf(host).getLastRequestedPermission();
        assertTrue(permissions.requestStoragePermission(8));
        assertTrue(permissions.requestNotificationPermission(9));
        assertSame(last, shadowOf(host).getLastRequestedPermission());
    }

    @Test
    public void belowApi30AsksForReadAndWriteTogether() {
        setSdk(29);
        assertFalse(permissions.ensurePermissions(media(true, true), 7, AUDIO));
        assertArrayEquals(names(Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE), takeRequest(7));
        assertFalse(permissions.ensurePermissions(media(false, true), 8, AUDIO));
        assertArrayEquals(names(Permission.WRITE_EXTERNAL_STORAGE), takeRequest(8));
        assertFalse(permissions.requestWriteStorage(9));
        assertArrayEquals(names(Permission.WRITE_EXTERNAL_STORAGE), takeRequest(9));
    }

    @Test
    public void belowApi23NothingNeedsARuntimeGrant() {
        setSdk(22);
        assertTrue(PermissionManager.hasPermission(host, Permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(permissions.ensurePermissions(media(true, true), 7, BOTH));
    }
}
