/*
 * Holds the parsed config: a domain list and the set of URL keys.
 */
package com.torsaVex.android.config;

import java.util.ArrayList;
import java.util.List;

public class ConfigData {
    public List<String> domains = new ArrayList<>();
    public UrlConfig urlKeys;
}
