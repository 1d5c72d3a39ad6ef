/*
 * Fourteen mutable public String fields with no logic, matching in count the fourteen UrlKey
 * constants though the names differ; each stays null until assigned.
 */
package com.torsaVex.android.config;

/**
 * The url_key block of common.json, filled by ConfigLoader.
 */
public class UrlConfig {
    public String introAgree;
    public String introPolicy;
    public String introSafe;
    public String introDisclaimer;
    public String introPay;
    public String introRenewal;
    public String sappIndex;
    public String sappLive;
    public String sappExplorer;
    public String sappMessage;
    public String sappMe;
    public String sappRegister;
    public String sappUpdate;
    public String sappAvatar;
}
