package com.torsaVex.android.config.url;

/**
 * Names of the configured URLs, resolved by ConfigLoader.getUrl.
 */
public enum UrlKey {
    AGREE,
    POLICY,
    SAFE,
    DISCLAIMER,
    PAY,
    RENEWAL,
    /**
     * TAB_INDEX through TAB_ME back the five tabs listed in MainActivity's TAB_URL_KEYS.
     */
    TAB_INDEX,
    TAB_LIVE,
    TAB_EXPLORER,
    TAB_MESSAGE,
    TAB_ME,
    REGISTER,
    INSTALL_APP,
    UPLOAD_AVATAR
}
