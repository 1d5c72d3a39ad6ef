/*
 * Tests how ConfigLoader picks its config. After a normal launch it holds the remote common.json,
 * and after a launch whose remote answer is not JSON it holds the bundled one. getUrl falls back
 * key by key to the bundled value when the current config lacks a URL. Each test clears
 * ConfigLoader.config first, so no config from an earlier test carries over.
 */
package com.torsaVex.android.config;

import static org.junit.Assert.assertEquals;

import com.torsaVex.android.Phone;
import com.torsaVex.android.config.url.UrlKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private static final String BUNDLED_REGISTER = "https://m.app.example/sapp/register.html";

    @Test
    public void startTakesTheRemoteConfigOrTheBundledOneWhenTheRemoteFails() {
        ConfigLoader.config = null;
        Phone.launch();
        // Only the domains tell the remote common.json from the bundled one.
        assertEquals(Arrays.asList("api.service.example", "m.service.example"), ConfigLoader.config.domains);
        assertEquals("https://m.app.example/sapp/me.html", ConfigLoader.getUrl(UrlKey.TAB_ME));

        StandInBackend.setConfig("<html>502 Bad Gateway</html>");
        try {
            Phone.launch();
        } finally {
            // Reset in finally so later launches in the same JVM get the remote config again, even
            // if this launch throws.
            StandInBackend.setConfig(null);
        }
        assertEquals(Arrays.asList("service.example", "app.example"), ConfigLoader.config.domains);
    }

    @Test
    public void bundledConfigServesWhenRemoteIsMissingOrLacksTheKey() {
        ConfigLoader.config = null;
        // With no config loaded, getUrl loads the bundled one, as the domains checked next show.
        assertEquals("https://m.app.example/intro/agree.html", ConfigLoader.getUrl(UrlKey.AGREE));
        assertEquals(Arrays.asList("service.example", "app.example"), ConfigLoader.config.domains);

        ConfigLoader.config = new ConfigData();
        ConfigLoader.config.urlKeys = new UrlConfig();
        ConfigLoader.config.urlKeys.sappIndex = "https://m.app.example/sapp/index2.html";
        // An empty string counts as missing: REGISTER comes from the bundled config while
        // TAB_INDEX keeps this config's value, and asking TAB_INDEX again shows the fallback did
        // not replace the config.
        ConfigLoader.config.urlKeys.sappRegister = "";
        assertEquals("https://m.app.example/sapp/index2.html", ConfigLoader.getUrl(UrlKey.TAB_INDEX));
        assertEquals(BUNDLED_REGISTER, ConfigLoader.getUrl(UrlKey.REGISTER));
        assertEquals("https://m.app.example/sapp/index2.html", ConfigLoader.getUrl(UrlKey.TAB_INDEX));
    }
}
