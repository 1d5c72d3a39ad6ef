/*
 * Loads the app's config JSON into the shared static config, either from a remote endpoint or from
 * the bundled common.json asset, and resolves UrlKey values to URLs from it. fetchRemote parses
 * the downloaded text, and each of its failure paths falls back to the asset. loadLocalConfig
 * parses the asset and also records the result in localConfig. getUrl loads the asset when nothing
 * has been loaded yet. When the active config has an empty entry for a key, getUrl falls back to
 * the bundled value for that key. All state lives in two static fields, with no locking.
 */
package com.torsaVex.android.config;

import android.text.TextUtils;

import com.torsaVex.android.config.url.UrlKey;
import com.torsaVex.android.framework.ZAApplication;
import com.torsaVex.android.network.HttpUtil;
import com.torsaVex.android.ui.callback.ResultCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigLoader {

    /**
     * Active config; every successful parse replaces it, whether the data came from the remote
     * endpoint or the asset.
     */
    public static ConfigData config;
    /**
     * Last config parsed from the asset, kept so getUrl can fall back to bundled values when the
     * active remote config lacks an entry.
     */
    public static ConfigData localConfig;

    // Reads the copy of the config bundled in the assets
    public static void loadLocalConfig() {
        try {
            InputStreamReader assetsInput = new InputStreamReader(ZAApplication.getContext().getAssets().open("common.json"), "UTF-8");
            BufferedReader bufReader = new BufferedReader(assetsInput);
            StringBuilder sb = new StringBuilder();
            String line = "";
            // Lines are joined without separators, which JSON parsing tolerates because newlines
            // between tokens are only whitespace.
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
            }
            bufReader.close();
            assetsInput.close();
            try {
                parseConfig(sb.toString(), false);
                // Parsing writes the shared config field, so the bundled result becomes the active
                // config as well as the local copy.
                localConfig = config;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void fetchRemote() {
        // Runs asynchronously; until a callback fires, config keeps its previous value, which may
        // be null.
        HttpUtil.getAsync("https://config.example/m/client/config/common.json?r=" + 11, null, new ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(String result) {
                // A response that fails to parse falls back to the asset inside parseConfig.
                parseConfig(result, true);
            }

            @Override
            public void onFailure(Exception e) {
                // A network failure and the onResponse path both replace config with the bundled
                // copy.
                loadLocalConfig();
            }

            @Override
            public void onResponse(String result, String msg) {
                loadLocalConfig();
            }
        });
    }

    /**
     * A fresh ConfigData is built before any field is read. A missing "domains" array therefore
     * leaves an empty list, and a missing "url_key" object leaves the UrlConfig fields at their
     * defaults. Inside url_key, optString yields an empty string for each absent key.
     */
    private static void parseConfig(String data, boolean isRemote) {
        try {
            // Invalid JSON throws here, before config is replaced.
            JSONObject dataJson = new JSONObject(data);
            config = new ConfigData();
            config.domains = new ArrayList<>();
            config.urlKeys = new UrlConfig();
            JSONArray domainJson = dataJson.optJSONArray("domains");
            if (domainJson != null) {
                for (int i = 0; i < domainJson.length(); i++) {
                    config.domains.add(domainJson.optString(i));
                }
            }
            JSONObject urlkeysJson = dataJson.optJSONObject("url_key");
            if (urlkeysJson != null) {
                config.urlKeys.introAgree = urlkeysJson.optString("intro_agree");
                config.urlKeys.introPolicy = urlkeysJson.optString("intro_policy");
                config.urlKeys.introSafe = urlkeysJson.optString("intro_safe");
                config.urlKeys.introDisclaimer = urlkeysJson.optString("intro_disclaimer");
                config.urlKeys.introPay = urlkeysJson.optString("intro_pay");
                config.urlKeys.introRenewal = urlkeysJson.optString("intro_renewal");
                config.urlKeys.sappIndex = urlkeysJson.optString("sapp_index");
                config.urlKeys.sappLive = urlkeysJson.optString("sapp_live");
                config.urlKeys.sappExplorer = urlkeysJson.optString("sapp_explorer");
                config.urlKeys.sappMessage = urlkeysJson.optString("sapp_message");
                config.urlKeys.sappMe = urlkeysJson.optString("sapp_me");
                config.urlKeys.sappRegister = urlkeysJson.optString("sapp_register");
                config.urlKeys.sappUpdate = urlkeysJson.optString("sapp_update");
                config.urlKeys.sappAvatar = urlkeysJson.optString("sapp_avatar");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only remote data falls back to the asset; a bad asset is just logged, so
            // loadLocalConfig and parseConfig cannot recurse into each other forever.
            if (!isRemote) return;
            loadLocalConfig();
        }
    }

    /**
     * Example: if the remote config has an empty sapp_me, getUrl(TAB_ME) rereads the asset,
     * restores the remote config as active and returns the bundled sapp_me. Returns an empty
     * string when neither source has a value.
     */
    public static String getUrl(UrlKey urlKey) {
        String url = "";
        if (config == null) {
            loadLocalConfig();
        }
        if (config != null && config.urlKeys != null) {
            url = resolveUrl(urlKey, config);
            if (TextUtils.isEmpty(url)) {
                // loadLocalConfig overwrites config, so the remote config is saved before the call
                // and restored after it; only localConfig changes.
                ConfigData remote = config;
                loadLocalConfig();
                config = remote;
                if (localConfig != null && localConfig.urlKeys != null) url = resolveUrl(urlKey, localConfig);
            }
        }
        return url;
    }

    /**
     * Maps each UrlKey to one UrlConfig field, and any key not listed yields an empty string. The
     * caller must ensure urlKeys is non-null.
     */
    private static String resolveUrl(UrlKey urlKey, ConfigData configData) {
        String url = "";
        switch (urlKey) {
            case INSTALL_APP:
                url = configData.urlKeys.sappUpdate;
                break;
            case AGREE:
                url = configData.urlKeys.introAgree;
                break;
            case TAB_EXPLORER:
                url = configData.urlKeys.sappExplorer;
                break;
            case DISCLAIMER:
                url = configData.urlKeys.introDisclaimer;
                break;
            case PAY:
                url = configData.urlKeys.introPay;
                break;
            case POLICY:
                url = configData.urlKeys.introPolicy;
                break;
            case RENEWAL:
                url = configData.urlKeys.introRenewal;
                break;
            case SAFE:
                url = configData.urlKeys.introSafe;
                break;
            case TAB_INDEX:
                url = configData.urlKeys.sappIndex;
                break;
            case TAB_LIVE:
                url = configData.urlKeys.sappLive;
                break;
            case TAB_ME:
                url = configData.urlKeys.sappMe;
                break;
            case TAB_MESSAGE:
                url = configData.urlKeys.sappMessage;
                break;
            case UPLOAD_AVATAR:
                url = configData.urlKeys.sappAvatar;
                break;
            case REGISTER:
                url = configData.urlKeys.sappRegister;
                break;
            default:
                url = "";
                break;
        }
        return url;
    }

}
