package com.obdaro.android.warmup;
import android.app.Application;
import com.google.common.base.Stopwatch;
import com.google.common.hash.Hashing;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WarmupTest {
    @Test public void runs() {
        assertEquals("Mobile Local News", RuntimeEnvironment.getApplication().getString(com.obdaro.android.mln.R.string.app_name));
        Stopwatch s = new Stopwatch().start();
        assertTrue(s.elapsedMillis() >= 0);
        assertNotNull(Hashing.md5().newHasher().putString("abc").hash().toString());
        assertTrue(Stopwatch.class.getName(), Stopwatch.class.getName().startsWith("guava15."));
    }
}
