// The start: stands in for the phone that runs the app, with Robolectric as its host. It launches MainActivity as a
// user's phone would (location granted), puts a 5-seat sofa stand-in whose name takes the byte protocol in range,
// lets the app's clock run until it has connected and had its first frames, then prints what the screen shows and
// the bytes the sofa received, and saves the screen as target/screen.png. It is run by the README's start command
// and is not one of the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.torsadex.divaniliving.divaniliving2.MainActivity;
import com.torsadex.divaniliving.divaniliving2.R;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private static final int[] CONTROLS = {
        R.id.d41, R.id.d42, R.id.d42S, R.id.d43, R.id.d43S, R.id.d44, R.id.d45, R.id.luce2, R.id.blt, R.id.aux,
        R.id.luce1, R.id.prev, R.id.play, R.id.next, R.id.www, R.id.connect, R.id.invia, R.id.entra
    };

    @Test
    public void start() throws Exception {
        Sofa sofa = new Sofa("Sofa 4D", "00:11:22:33:44:55", 5);
        Activity activity = launch();
        runClock(8000);

        System.out.println("scanTV: " + ((TextView) activity.findViewById(R.id.scanTV)).getText());
        System.out.println("toasts shown: " + ShadowToast.shownToastCount() + ", the latest: " + ShadowToast.getTextOfLatestToast());
        for (int id : CONTROLS) {
            View view = activity.findViewById(id);
            System.out.printf("%-8s %-8s %-6s %-8s %s%n", activity.getResources().getResourceEntryName(id),
                    ((TextView) view).getText(), shows(view) ? "shows" : "hidden", view.isEnabled() ? "enabled" : "disabled",
                    picture(activity, view.getBackground()));
        }
        for (byte[] bytes : sofa.received()) {
            System.out.println("sofa received: " + Arrays.toString(bytes));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** Launches MainActivity as a user's phone does, with location granted. */
    public static MainActivity launch() {
        // Frames come as the clock runs: the connect button's endless pulse would otherwise run it on by itself
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the phone's clock on, in steps of 10 ms, each running what falls due by then. */
    public static void runClock(long millis) {
        for (long run = 0; run < millis; run += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a person sees the view: visible and not faded out. */
    public static boolean shows(View view) {
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0;
    }

    private static String picture(Activity activity, Drawable background) {
        if (background instanceof ColorDrawable) {
            return String.format("#%06X", ((ColorDrawable) background).getColor() & 0xFFFFFF);
        }
        int id = shadowOf(background).getCreatedFromResId();
        return id == 0 ? "(default)" : activity.getResources().getResourceEntryName(id);
    }
}
