/*
 * Resolves the app's launcher activity from the manifest, launches it under native graphics and
 * renders the result to a PNG. The decor view is drawn first; if the latest dialog is still
 * showing, the screen is dimmed and the dialog's own window is drawn centred over it, because a
 * dialog window is not part of the activity's view tree.
 */
package com.lorvetia.rfc.freesample;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, prints the title and writes the screen, with the promo
 * dialog over it, to target/screen.png. Run it with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Taking the launcher from the manifest means the run follows whatever activity the
        // manifest declares rather than a fixed class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + activity.getTitle());

        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out by visible(), since a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View promo = dialog.getWindow().getDecorView();
            // Black at alpha 0x99 dims the screen behind the dialog.
            canvas.drawARGB(0x99, 0, 0, 0);
            canvas.translate((screen.getWidth() - promo.getWidth()) / 2f, (screen.getHeight() - promo.getHeight()) / 2f);
            promo.draw(canvas);
        }
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
