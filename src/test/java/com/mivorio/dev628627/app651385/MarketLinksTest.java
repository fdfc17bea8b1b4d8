/*
 * Drives the two store entries of HomeActivity's list and collects the data URIs of the activities
 * they start. With checkActivities on, a started intent nothing resolves fails as it would on a
 * device. handles() therefore registers a viewer for one exact URI, and each test chooses which
 * links can open. The cases are: the market scheme first, the web page as fallback, a toast when
 * nothing resolves, and the Amazon scheme when MarketUtils.amazonMarket is set. The last test
 * checks the Amazon and Samsung ID conversions directly.
 */
package com.mivorio.dev628627.app651385;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The two store links of the home list; no store app or browser exists unless a test adds one. */
@RunWith(RobolectricTestRunner.class)
public class MarketLinksTest {
    /**
     * The Play sublink shared by the market, web and expected analytics URIs below.
     */
    private static final String APP = "details?id=com.mivorio.dev628627.app651385";
    private HomeActivity home;

    @Before
    public void setUp() {
        home = Robolectric.setupActivity(HomeActivity.class);
        // Without this, any started intent would count as opened, even one no app handles.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @After
    public void backToPlay() {
        // amazonMarket is static, so it is reset to keep one test's store choice out of the next.
        MarketUtils.amazonMarket = false;
    }

    /**
     * Registers a resolver for ACTION_VIEW with exactly this URI; any other URI still resolves to
     * nothing.
     */
    private static void handles(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private List<String> open(String entry) {
        PodcastPreferencesTest.clickHomeEntry(home, entry);
        List<String> opened = new ArrayList<>();
        // Drains every intent started by the click, so the list shows fallbacks that were actually
        // started too.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            opened.add(i.getDataString());
        }
        return opened;
    }

    @Test
    public void playLinksOpenTheStoreAppAndLogIt() {
        handles("market://" + APP);
        assertEquals(Arrays.asList("market://" + APP), open("Market124815"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Analytics");
        // The primary analytics tag logs "Market/", the opened URI and "/null"; the secondary tag
        // logs the store name instead of the URI.
        assertTrue(logs.stream().anyMatch(l -> l.msg.equals("Market/market://" + APP + "/null")));
        assertTrue(ShadowLog.getLogsForTag("AnalyticsSecondary").stream()
                .anyMatch(l -> l.msg.equals("Market/Google Play/null")));
    }

    @Test
    public void withoutStoreAppTheWebPageOpens() {
        handles("http://play.google.com/store/apps/" + APP);
        handles("http://play.google.com/store/search?q=pub:dev628627");
        // Only the web URLs resolve here, so each entry falls back to its page: the first to the
        // app's details, the second to a publisher search.
        assertEquals(Arrays.asList("http://play.google.com/store/apps/" + APP), open("Market124815"));
        assertEquals(Arrays.asList("http://play.google.com/store/search?q=pub:dev628627"), open("Market124817"));
    }

    @Test
    public void withNothingToOpenItToastsInstead() {
        // Nothing is registered, so no activity starts and the failure text appears as a toast.
        assertTrue(open("Market124815").isEmpty());
        assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonBuildOpensAmazonOrToastsWithoutAnId() {
        MarketUtils.amazonMarket = true;
        handles("amzn://apps/android?p=com.mivorio.dev628627.app651385");
        assertEquals(Arrays.asList("amzn://apps/android?p=com.mivorio.dev628627.app651385"), open("Market124815"));
        // A successful open shows no toast.
        assertNull(ShadowToast.getLatestToast());

        // The second entry has no Amazon ID, so nothing starts and the toast appears.
        assertTrue(open("Market124817").isEmpty());
        assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonAndSamsungIdsFromPlaySublinks() {
        // A developer sublink becomes a search: "Test+Apps" turns into "Test%20Apps" with
        // showAll=1. A details link without an id yields the empty string.
        assertEquals("android?s=Test%20Apps&showAll=1", MarketUtils.getAmazonAppId("developer?id=Test+Apps"));
        assertEquals("", MarketUtils.getAmazonAppId("details?x=1"));
        // Only details links map to a Samsung product page; a developer link yields the empty
        // string.
        assertEquals("samsungapps://ProductDetail/com.example", MarketUtils.getSamsungMarketUrl(home, "details?id=com.example"));
        assertEquals("", MarketUtils.getSamsungMarketUrl(home, "developer?id=dev628627"));
    }
}
