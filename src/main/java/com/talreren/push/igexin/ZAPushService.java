package com.talreren.push.igexin;

import com.igexin.sdk.PushService;

/**
 * The app's own Getui push service, handed to PushManager.initialize.
 */
public class ZAPushService extends PushService {
}
