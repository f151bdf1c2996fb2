package ag.bot.aris;

import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

/**
 * The host's part: a device always has an android_id, which MainApplication needs before it starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public abstract class AppTestBase {
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    @Before
    public void hostAndroidId() {
        Settings.Secure.putString(null, "android_id", ANDROID_ID);
    }

    /** Each app installs RestartManager's handler JVM-wide; an old test's timer must not exit the run. */
    @After
    public void dropCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
