// Stand-in for the Domob SDK (cn.domob.android.ads.DomobAdEventListener): banner events. The
// Torroza part reaches it only by reflection (com.torroza.android.sdks.DomobProvider), by these
// method names.
package cn.domob.android.ads;

public interface DomobAdEventListener {

    void onDomobAdReturned(DomobAdView adView);

    void onDomobAdFailed(DomobAdView adView, String reason);

    void onDomobAdOverlayPresented(DomobAdView adView);

    void onDomobAdOverlayDismissed(DomobAdView adView);

    void onDomobLeaveApplication(DomobAdView adView);
}
