/*
 * Helpers for Robolectric tests. launch resolves the package's launch intent and starts its
 * activity through Robolectric. texts walks a view tree depth-first and collects the texts that
 * are shown. savePng measures and lays out the window's decor view at its current size, draws it
 * into a bitmap and writes a PNG.
 */
package testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts screens the way the system does, and reads what they show. */
public final class Screens {
    private Screens() {
    }

    /** The app launched as the launcher does: the manifest's MAIN/LAUNCHER intent, on a device with an ANDROID_ID. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written before the activity is built, so code that reads ANDROID_ID while the activity
        // is created gets this value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the intent's component, so the activity that starts is the one the
        // manifest marks as launcher.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible, so its views are
        // attached before the caller reads them.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The texts of the TextViews (buttons included) that show, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Returning here skips the whole subtree, since the children of a hidden view are not
        // shown either.
        if (!view.isShown()) {
            return texts;
        }
        // A parent's own text comes before its children's, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the activity's window as a device would and writes it as PNG. */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out at the size the window already has, so the tree is laid out before
        // it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        // createBitmap throws when the width or height is 0, so the window must already have a
        // size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
