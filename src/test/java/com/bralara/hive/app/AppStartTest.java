package com.bralara.hive.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralara.hive.HiveTestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README, build/start.sh) and the "start" job's test: starts the app as Android does (the manifest's
 * Application, then its MAIN/LAUNCHER activity from the package manager), pointed at the stand-in server, follows the
 * launcher to the screen it opens, prints that screen's texts and saves it as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        HiveTestServer.start();
    }

    /** Builds, shows and returns the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    /** Opens the activity the app last asked Android to start. */
    public static Activity follow() throws ClassNotFoundException {
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the launcher and opens the screen it routes to. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        open(intent);
        return follow();
    }

    public static Intent launcherIntent() {
        final Application application = RuntimeEnvironment.getApplication();
        return application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    }

    /** The texts and hints of the shown TextViews (buttons and edit fields too), one a line. */
    public static String texts(View view) {
        final StringBuilder texts = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            final TextView textView = (TextView) view;
            for (CharSequence text : new CharSequence[] {textView.getText(), textView.getHint()}) {
                if (text != null && text.length() > 0) {
                    texts.append(text).append('\n');
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    @Test
    public void startsAtSignInWhenSignedOut() throws Exception {
        final Activity screen = launch(launcherIntent());
        assertEquals(SignInActivity.class, screen.getClass());

        final View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + texts(decor));
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
