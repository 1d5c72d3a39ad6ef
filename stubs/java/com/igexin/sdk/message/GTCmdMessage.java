// Stand-in for the Getui push SDK's com.igexin.sdk.message.GTCmdMessage (the SDK is not served here):
// the result of a command such as bindAlias. The stand-in sends none.
package com.igexin.sdk.message;

/**
 * Nothing sets these fields, so getters give null or 0, unlike the real SDK.
 */
public class GTCmdMessage {
    private String pkgName;
    private String clientId;
    private String appid;
    private int action;

    public String getPkgName() {
        return pkgName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAppid() {
        return appid;
    }

    public int getAction() {
        return action;
    }
}
