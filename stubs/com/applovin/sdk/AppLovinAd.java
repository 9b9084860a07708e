// Stand-in for an AppLovin ad (the ad service is not part of this project).
package com.applovin.sdk;

public interface AppLovinAd {
}
