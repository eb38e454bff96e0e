/* Stand-in for AppLovin MAX: what the SDK was initialised with. */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final AppLovinSdkInitializationConfiguration configuration;

    AppLovinSdkConfiguration(AppLovinSdkInitializationConfiguration configuration) {
        this.configuration = configuration;
    }

    public AppLovinSdkInitializationConfiguration getInitializationConfiguration() {
        return configuration;
    }
}
