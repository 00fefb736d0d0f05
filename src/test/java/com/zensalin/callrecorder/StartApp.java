/*
 * Launches the app the way the launcher would and records what the first real screen shows. It
 * points the activation_server_url preference at a local LicenceServerStandIn and binds a
 * DriveServerStandIn to this JVM. It then builds SplashActivity, follows the intent that activity
 * starts, builds the target activity and idles the main looper. Finally, dump prints the decor
 * view and the view is drawn into a bitmap that is saved as a PNG.
 */
package com.zensalin.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its Android host, with the licence and Drive servers' stand-ins
 * running on this machine: the launcher (SplashActivity) opens the next screen, which is shown; its view tree is printed and a picture of it is written to
 * target/start-app.png. Run: mvn -B test -Dtest=StartApp (see the README); mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The outside servers' stand-ins, on this machine.
        licenceserver.LicenceServerStandIn licenceServer = new licenceserver.LicenceServerStandIn();
        // This is written before SplashActivity is built, so any read of activation_server_url
        // during launch gets this server's URL.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("activation_server_url", licenceServer.getUrl()).commit();
        new driveserver.DriveServerStandIn(new java.io.File("target/drive-standin")).useOnThisJvm();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("== launcher opened " + next.getComponent().getClassName());
        // The class is resolved by name, so the test follows whichever activity the launcher
        // starts instead of a fixed class.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dump(activity.getWindow().getDecorView(), "");
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, so a view that was never laid out still
        // gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot target/start-app.png " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static void dump(View view, String indent) {
        // INVISIBLE and GONE views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views without an id return NO_ID (-1), so only positive ids are looked up as resource
        // entry names.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces, so the printed indent shows the depth in the tree.
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
