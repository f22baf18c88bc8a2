/*
 * Checks how OupengUtils and AppInfoProvider classify the active network. Between assertions it
 * swaps the NetworkInfo that Robolectric's shadowed ConnectivityManager reports. Each step
 * replaces the whole network state, so every assertion reads only the most recent setNetwork call.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
// BrowserApp, the manifest's application, is not in the build yet.
@Config(application = android.app.Application.class)
public class OupengUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Installs info as the active network on this context's ConnectivityManager, and the helpers
     * are handed this same context. Passing null leaves no active network at all.
     */
    private void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    @Test
    public void tellsWifiFromMobileAndNoNetwork() {
        // newInstance takes the detailed state, the network type, a subtype of 0, whether the
        // network is available, and the coarse state.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(OupengUtils.isWifiConnected(context));
        assertFalse(OupengUtils.isMobileNetwork(context));
        assertTrue(AppInfoProvider.isNetworkConnected(context));

        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(OupengUtils.isWifiConnected(context));
        assertTrue(OupengUtils.isMobileNetwork(context));

        // Available but still connecting: ready, not connected.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(AppInfoProvider.isReady(context));
        assertFalse(AppInfoProvider.isNetworkConnected(context));
        assertFalse(OupengUtils.isWifiConnected(context));

        // With no active network, even the weaker isReady check fails, unlike the
        // available-but-connecting case above.
        setNetwork(null);
        assertFalse(AppInfoProvider.isNetworkConnected(context));
        assertFalse(AppInfoProvider.isReady(context));
    }
}
