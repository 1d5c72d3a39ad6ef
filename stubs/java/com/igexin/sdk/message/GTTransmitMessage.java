// Stand-in for the Getui push SDK's com.igexin.sdk.message.GTTransmitMessage (the SDK is not served
// here): a pass-through message as GTIntentService hands it over.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    /**
     * messageId, payloadId, taskId and appid stay null here; the real SDK fills them.
     */
    private String messageId;
    private String payloadId;
    private String taskId;
    private String appid;
    private String clientId;
    private String pkgName;
    private byte[] payload;

    public String getMessageId() {
        return messageId;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getAppid() {
        return appid;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
