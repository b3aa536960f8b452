/*
 * Starts a StorePageProxy as an HTTPS proxy with a chosen package-to-version listing, then taps
 * the check_update preference. A newer listed version must open an offer dialog whose positive
 * button opens the app's market page. The same version, a listing without the app's package, or no
 * active network must each end in the "latest version" toast with no dialog. The proxy properties
 * are set for each listing and cleared after each test.
 */
package com.jt.ticker.newsfeeder.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.stubs.StorePageProxy;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * J30: the update check reads the store page of the app through the store stand-in, reached as
 * an HTTPS proxy on 127.0.0.1 (the trust store comes from the pom's test JVM settings).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final String PACKAGE = "com.jt.ticker.newsfeeder";
    private StorePageProxy store;

    /**
     * Passes port 0 and reads the port back with getPort, then points https.proxyHost and
     * https.proxyPort at that port so the JVM's HTTPS connections go through the proxy.
     */
    private void storeListing(Map<String, String> listing) throws Exception {
        store = new StorePageProxy(0, listing);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(store.getPort()));
    }

    /**
     * Every test must have called storeListing first, because store is closed here without a null
     * check.
     */
    @After
    public void stopStore() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        store.close();
    }

    @Test
    public void aNewerVersionInTheStoreOffersTheUpdate() throws Exception {
        storeListing(Map.of(PACKAGE, "1.1"));
        RssMain main = Robolectric.buildActivity(RssMain.class).setup().get();
        main.feedGrid.performItemClick(null, 1, 1);
        Settings settings = Screen.follow(Settings.class, shadowOf(main).getNextStartedActivity()).get();

        Screen.tap(settings, "check_update");
        assertTrue(Jobs.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.1 is available. Update it from the store.", shadowOf(offer).getMessage().toString());
        // Accepting the offer must start an activity for the market URI of this package.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=" + PACKAGE, opened.getDataString());
    }

    @Test
    public void theSameVersionAnUnlistedAppOrNoNetworkGiveTheNoUpdateMessage() throws Exception {
        storeListing(Map.of(PACKAGE, "1.0", "com.other.app", "9.0"));
        assertNoUpdate();
        // The first proxy is closed before storeListing replaces the field with a second one.
        store.close();
        storeListing(Map.of("com.other.app", "9.0"));
        assertNoUpdate();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, even a newer listing must give the no-update message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        storeListing(Map.of(PACKAGE, "1.1"));
        assertNoUpdate();
    }

    private void assertNoUpdate() throws Exception {
        // Toasts are reset so that a toast from an earlier call cannot satisfy this wait, and
        // Settings is launched directly rather than through the reader.
        ShadowToast.reset();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Screen.tap(settings, "check_update");
        assertTrue(Jobs.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
