package syrelix.shipcombat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.GameServer;

/** What the job tests share: the stand-in server, the main looper, and following started screens. */
final class TestSupport {

    static void startServer() {
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        try {
            server().getMethod("ensureStarted", int.class).invoke(null, Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1")));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stand-in server's class as the JVM's own class loader has it. Each Robolectric sandbox
     * (GameStartTest's native graphics runs in its own) loads a copy of its own, and only the copy
     * that bound the port serves: this one does, whatever class runs first, and its settings
     * (minVersionCode, blockChat) are the ones the tests change.
     */
    static Class<?> server() throws ClassNotFoundException {
        // The class is loaded and initialised by the system loader, never by a sandbox's loader.
        return Class.forName(GameServer.class.getName(), true, ClassLoader.getSystemClassLoader());
    }

    /** Runs what is due on the main looper, and what falls due within the given time. */
    static void idle(long millis) {
        // Moves the looper's clock on by the time given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper while background work (network) goes on, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // Waits 15 s of real time, since the background work runs on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs only what is due now, without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // Gives the background threads time to progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Waiting goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** The screen that the activity started last, launched with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }
}
