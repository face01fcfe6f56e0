/*
 * Gets the screen's class name from the screen property, or from the first activity the package
 * manager resolves for MAIN with LAUNCHER, and passes it to ScreenHost.launch. Launching also
 * creates the services the screen binds and runs the playlist managers it starts. The printed
 * texts come from a depth-first walk over the visible views. The screenshot is drawn from the
 * laid-out decor view into a bitmap.
 */
package com.ZaldaVel.insurance.Pearl99dev;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app the way a device does and shows what the screen shows. Not part of the normal
 * test run; run it with
 * mvn -B test -Dtest=LaunchExample -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio552653]
 * Without -Dscreen it starts the manifest's launcher activity. It prints the title, the list rows,
 * the controls' texts and which buttons show, and saves target/screenshot-SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        ScreenHost host = new ScreenHost();
        String screen = System.getProperty("screen", "");
        // With no property, get(0) takes the first launcher activity and throws if the manifest
        // declares none.
        if (screen.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
            screen = launchers.get(0).activityInfo.name;
        } else if (!screen.contains(".")) {
            screen = getClass().getPackage().getName() + "." + screen;
        }
        @SuppressWarnings("unchecked")
        Activity activity = host.launch((Class<? extends Activity>) Class.forName(screen));
        View decor = activity.getWindow().getDecorView();

        System.out.println("Screen: " + screen);
        // The cast and the action bar call assume an AppCompatActivity that has a support action
        // bar.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The count is the adapter's, but the loop prints only the row views currently attached,
        // so rows off the screen are counted but not printed.
        System.out.println("List rows (" + list.getAdapter().getItemCount() + "):");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + texts(list.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));
        StringBuilder buttons = new StringBuilder();
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : ids) {
            View button = activity.findViewById(id);
            // getResourceEntryName turns the id into its name, such as play; INVISIBLE and GONE
            // both print as hidden.
            buttons.append(activity.getResources().getResourceEntryName(id)).append('=')
                    .append(button.getVisibility() == View.VISIBLE ? "shown" : "hidden").append(' ');
        }
        System.out.println("Buttons: " + buttons.toString().trim());

        // With the w360dp-h640dp-xhdpi qualifiers the decor view is 720 by 1280 pixels (360 and
        // 640 dp times 2).
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist.
        File png = new File("target", "screenshot-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The visible texts under a view, joined with " | ". */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView with text, buttons included, adds its text. An empty TextView is skipped,
        // and only a ViewGroup is searched further.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // The separator goes only between texts, never before the first one.
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
