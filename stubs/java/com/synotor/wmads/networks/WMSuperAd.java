// Stand-in for the WMAds ad network base: a network is only the ad locations it was started
// with; no ad SDK runs and nothing is shown or fetched.
package com.synotor.wmads.networks;

import com.synotor.wmads.utils.WMDictionary;

public abstract class WMSuperAd {

    public enum WMAdsLocation {
        FullScreenDefault,
        VideoDefault
    }

    private final WMDictionary zones;

    protected WMSuperAd(WMDictionary zones) {
        this.zones = zones;
    }

    public boolean servesLocation(WMAdsLocation location) {
        return zones != null && zones.containsKey(location);
    }
}
