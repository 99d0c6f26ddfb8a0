package it.valrevan.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README), not a test: the normal suite excludes it. It starts
 * MainActivity under Robolectric as the launcher does, prints what the screen shows and writes a
 * PNG of it. With -Dovpn=FILE the file is handed over as Android hands an .ovpn file to the app (a
 * VIEW intent); the screen that opens then (the editor) is the one shown.
 *   mvn -Pstart test [-Dovpn=FILE]   (the PNG goes to target/screen.png)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // No -Dovpn means a plain launcher start.
        String ovpn = System.getProperty("ovpn", "");
        if (!ovpn.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.fromFile(new File(ovpn).getAbsoluteFile()));
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        // An activity that MainActivity starts is only recorded by Robolectric, not created, so it
        // is built here to show the screen that would follow.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("MainActivity started " + next.getComponent().getClassName());
            try {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                settle();
            } catch (Throwable e) {
                System.out.println("it failed to start: " + e);
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Only a dialog still showing is printed, since the latest one may already be closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        // -Dscreenshot=FILE overrides the PNG path.
        File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        // A view not laid out has size 0, which createBitmap refuses, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== screen written to " + png);
    }

    /**
     * Twenty rounds of draining plus 25 ms sleeps, about half a second, so work finishing on other
     * threads can post back to the main looper and be run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Prints the shown text of each visible view, one line each, indented by depth. */
    private static void print(View v, String indent) {
        // Views that are not visible are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        String line = null;
        // CompoundButton is tested before TextView because it is also a TextView.
        if (v instanceof CompoundButton)
            line = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText();
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            line = ((TextView) v).getText().toString().replace("\n", " / ");
        else if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null)
            line = "<" + ((Spinner) v).getSelectedItem() + ">";
        if (line != null)
            System.out.println(indent + v.getClass().getSimpleName() + ": " + line);
        // A Spinner's children are not walked because its selection is already printed; children
        // are indented only under a view that printed a line.
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), line != null ? indent + "  " : indent);
    }
}
