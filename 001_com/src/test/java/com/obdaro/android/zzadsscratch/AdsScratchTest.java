package com.obdaro.android.zzadsscratch;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.widget.TabHost;
import com.obdaro.android.mln.ads.adagogo.*;
import com.obdaro.android.mln.articles.InterstitialItemMixer;
import com.obdaro.android.mln.articles.web.InterstitialAdFragment;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsScratchTest {
    @Test public void tabs() {
        List<AdagogoAd.CallToAction> ctas = new ArrayList<>();
        for (AdagogoAd.CallToAction.Type t : AdagogoAd.CallToAction.Type.values())
            ctas.add(new AdagogoAd.CallToAction(t, null, "http://x.example/v", "text " + t, null));
        AdagogoAd ad = new AdagogoAd("7", new HTMLAdCreative(1, "<b>x</b>"), null, ctas);
        Intent i = ad.getClickIntent(RuntimeEnvironment.getApplication(), null);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, i).setup().get();
        TabHost th = (TabHost) a.findViewById(android.R.id.tabhost);
        assertEquals(11, th.getTabWidget().getTabCount());
        for (int k = 0; k < 11; k++) { th.setCurrentTab(k); assertNotNull(th.getCurrentView()); }
        InterstitialAdFragment f = InterstitialAdFragment.newInstance(ad);
        a.getFragmentManager().beginTransaction().add(f, "x").commitNow();
        assertNotNull(f.onCreateView(a.getLayoutInflater(), null, null));
    }
    @Test public void mixer() {
        Function<Object, Fragment> b = new Function<Object, Fragment>() { public Fragment apply(Object o) { return new Fragment(); } };
        Function<AdagogoAd, Fragment> ab = new Function<AdagogoAd, Fragment>() { public Fragment apply(AdagogoAd o) { return InterstitialAdFragment.newInstance(o); } };
        InterstitialItemMixer<Integer> m = new InterstitialItemMixer<Integer>(RuntimeEnvironment.getApplication(), "1", "c", "2", "s", ImmutableList.of(10, 11, 12, 13), null, b, ab);
        assertEquals(4, m.getCount());
        m.setActivtePosition(1);
        m.placeOnDeckAd();
        assertEquals(4, m.getCount());
        assertEquals(2, m.getItemPosition(12));
        assertEquals(-2, m.getItemPosition(99));
    }
}
