/*
 * A JUnit test class that is also run as a program. main hands only the home method to JUnitCore,
 * because the Robolectric runner must build the Android environment before any app code runs. home
 * points the app at a local Gateway, starts MainActivity and pumps the main looper until the login
 * check has finished. It then dumps the visible texts through the recursive print method and draws
 * the window into a PNG.
 */
package application.com.SMS1s2u;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Gateway;

/**
 * Starts the app on this machine: the gateway stand-in with the account demo/demo, the server
 * setting pointing at it, then MainActivity under Robolectric. Prints the texts the home screen
 * shows and saves a screenshot of it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // With this false, Robolectric instruments its Android jars while running instead of using
        // pre-instrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(Start.class, "home"));
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit status is 0 only when home passed, so scripts can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void home() throws Exception {
        Gateway gateway = new Gateway();
        // The account name and password are both "demo", with 250 credit, which the printed credit
        // line should report once the login check succeeds.
        gateway.addAccount("demo", "demo", 250);
        Context context = RuntimeEnvironment.getApplication();
        // Stored before the activity is built, because MainActivity's start runs the login check
        // against these settings at once.
        UserPrefs.setServer(context, gateway.address());
        UserPrefs.setUserName(context, "demo");
        UserPrefs.setUserPassword(context, "demo");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login check answers on other threads while Robolectric's main looper stays paused,
        // so each round advances it 50 ms of looper time and sleeps 20 ms of real time; the public
        // IP is stored last, so a non-null value means the credit is stored too. The wait gives up
        // after 100 rounds, about 2 seconds of real time.
        for (int i = 0; i < 100 && UserPrefs.getIpAddress(context) == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("Home screen shows:");
        print(decor);
        System.out.println("Credit from the gateway stand-in: " + UserPrefs.getCredit(context)
                + ", public IP: " + UserPrefs.getIpAddress(context));

        // The decor already has its size from setup's layout pass: 360 by 640 dp at xhdpi (two
        // pixels per dp) gives a 720 by 1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        gateway.stop();
    }

    /**
     * Walks the view tree depth first and prints shown TextViews with text; buttons are TextViews
     * too, so their labels print as well.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
