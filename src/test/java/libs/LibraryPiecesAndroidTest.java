/*
 * Robolectric tests of self-contained pieces that run on Android classes: image transcoders,
 * consent and rollout JSON, rollout registration, a permission helper and a notification
 * side-channel binder. Each test builds its own objects, and none shares state with another. The
 * Android-only parts, such as bitmaps, the package manager and binders, come from Robolectric
 * shadows and native graphics.
 */
package libs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.Parcel;
import app.consent.ConsentChange;
import app.consent.ConsentState;
import app.model.Rollout;
import app.model.RolloutState;
import app.permissions.PermissionHelper;
import app.rollouts.RolloutsRegistrar;
import app.sidechannel.NotificationSideChannel;
import app.transcode.*;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import java.util.*;
import metadata.UserMetadata;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import remoteconfig.RemoteConfigBridge;

/**
 * Native graphics mode makes bitmap compress and decode work on real pixel data, which the
 * transcoder test reads back. A plain Application stands in for the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPiecesAndroidTest {

    /**
     * Every pixel is filled with Color.RED in ARGB_8888, so any decoded pixel can be compared
     * against that one colour.
     */
    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void transcoders() {
        BitmapPoolAdapter pool = new BitmapPoolAdapter();
        Options options = new Options();
        BitmapBytesTranscoder png = new BitmapBytesTranscoder(Bitmap.CompressFormat.PNG, 100);
        // PNG keeps pixels exactly, so pixel (2, 1), the bottom-right corner of the 3 by 2 image,
        // decodes back as pure red.
        byte[] bytes = png.transcode(BitmapResource.obtain(bitmap(3, 2), pool), options).get();
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(3, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(2, 1));

        Bitmap source = bitmap(4, 4);
        // assertSame shows the drawable wraps the same bitmap it was given, not a copy.
        BitmapDrawable drawable = new BitmapDrawableTranscoder(RuntimeEnvironment.getApplication().getResources())
                .transcode(BitmapResource.obtain(source, pool), options).get();
        assertSame(source, drawable.getBitmap());

        // The PNG transcoder is handed in, so a bitmap drawable turns into PNG bytes. Decoding
        // them gives the 4-pixel height of the source.
        DrawableBytesTranscoder bytesOf = new DrawableBytesTranscoder(pool, png, null);
        byte[] fromDrawable = bytesOf.transcode(new SimpleResource<>(drawable), options).get();
        assertEquals(4, BitmapFactory.decodeByteArray(fromDrawable, 0, fromDrawable.length).getHeight());
        // A ColorDrawable is not a bitmap drawable, and here the transcoder returns null instead
        // of a resource.
        assertNull(bytesOf.transcode(new SimpleResource<>(new ColorDrawable(Color.BLUE)), options));
    }

    @Test
    public void consentAndRolloutJson() throws Exception {
        // The JSON nests the two states under previous and current, each with id, token and
        // optedIn keys.
        JSONObject change = new ConsentChange(new ConsentState("id1", "tok1", true),
                new ConsentState("id2", "tok2", false)).toJSONObject();
        assertEquals("tok1", change.getJSONObject("previous").getString("token"));
        assertEquals("id2", change.getJSONObject("current").getString("id"));
        assertFalse(change.getJSONObject("current").getBoolean("optedIn"));

        // A rollout with a null variant is written without a variantId key, as the expected string
        // shows for r2.
        String json = RolloutState.jsonEncoder().encode(RolloutState.of(
                Arrays.asList(Rollout.create("r1", "v1"), Rollout.create("r2", null))));
        assertEquals("{\"rollouts\":[{\"rolloutId\":\"r1\",\"variantId\":\"v1\"},{\"rolloutId\":\"r2\"}]}", json);
    }

    @Test
    public void rolloutsRegistrar() {
        List<String> origins = new ArrayList<>();
        // The bridge records each origin it is subscribed under. The first registrar's deferred
        // hands it over at once.
        RemoteConfigBridge bridge = (origin, subscriber) -> origins.add(origin);
        new RolloutsRegistrar(handler -> handler.handle(() -> bridge)).register(new UserMetadata());
        // With null metadata the handler is never called, since fail would throw, so only one
        // origin is recorded.
        new RolloutsRegistrar(handler -> fail("registered without metadata")).register(null);
        assertEquals(Collections.singletonList("firebase"), origins);
    }

    @Test
    public void permissionHelper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Camera is granted and another package installed through shadows, so the helper sees one
        // granted permission, one denied permission and a known foreign package.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        PermissionHelper helper = new PermissionHelper(app);
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkSelfPermission(Manifest.permission.CAMERA));
        assertEquals(PackageManager.PERMISSION_DENIED, helper.checkSelfPermission(Manifest.permission.READ_CONTACTS));
        assertEquals("com.example.other", helper.getPackageInfo("com.example.other", 0).packageName);
        // A package that was never installed throws instead of returning null.
        assertThrows(PackageManager.NameNotFoundException.class, () -> helper.getAppInfo("com.example.none", 0));
        assertFalse(helper.isCallerInstantApp());
        // The test's own uid owns the app's package but not the separately installed one.
        assertTrue(helper.isPackageOwnedByUid(android.os.Process.myUid(), app.getPackageName()));
        assertFalse(helper.isPackageOwnedByUid(android.os.Process.myUid(), "com.example.other"));
    }

    @Test
    public void sideChannelProxyParcelsNotify() throws Exception {
        List<String> calls = new ArrayList<>();
        NotificationSideChannel.Stub service = new NotificationSideChannel.Stub() {
            @Override
            public void notify(String packageName, int id, String tag, android.app.Notification notification) {
                // Each call is recorded as package, id and tag concatenated, plus whether a
                // notification arrived. So a null tag shows as "null".
                calls.add(packageName + id + tag + (notification != null));
            }
        };
        // For the local stub, asInterface returns the stub itself and makes no binder calls.
        assertSame(service, NotificationSideChannel.Stub.asInterface(service));
        // Another process's binder: its transactions reach the service's stub.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        // The plain Binder is not the stub, so asInterface wraps it in a proxy. Each notify is
        // then parcelled, passed through onTransact into the stub's transact and unparcelled. The
        // second call shows a null tag and a null notification surviving that round trip.
        NotificationSideChannel channel = NotificationSideChannel.Stub.asInterface(remote);
        channel.notify("pkg", 7, "tag", new android.app.Notification());
        channel.notify("pkg", 8, null, null);
        assertEquals(Arrays.asList("pkg7tagtrue", "pkg8nullfalse"), calls);
    }
}
