package ser.game.questions.com.questionshot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import data.ServerUrls;
import data.SerializePref;
import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game server stand-in on a free port and points the app at it.
 */
public abstract class GameTest {

    protected GameServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0);
        server.start();
        pointAt(server.getPort());
    }

    /** Points the app's base address at this machine's port. */
    protected static void pointAt(int port) {
        System.setProperty(ServerUrls.SERVER_PROPERTY, "http://127.0.0.1:" + port + "/");
    }

    @After
    public void closeScreensAndStopServer() {
        // LocalBroadcastManager outlives a test: destroying each screen unregisters its receiver.
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        server.stop();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Runs the main looper, where Volley answers, until the condition holds or five seconds pass. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Sends a push as GCM hands it to the app: a broadcast whose extras are text. */
    protected static void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        context().sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /** Whether the latest toast shows this string. */
    protected static boolean toastIs(int text) {
        return context().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences(SerializePref.PREFS, Context.MODE_PRIVATE);
    }
}
