package com.evvelio.testing;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs tests inside one app: its manifest and the resource apk that aapt made for it. */
public abstract class AppRunner extends RobolectricTestRunner {

    private final String app;

    protected AppRunner(Class<?> testClass, String app) throws InitializationError {
        super(testClass);
        this.app = app;
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        properties.setProperty("android_resource_apk", "target/" + app + ".ap_");
        properties.setProperty("android_merged_manifest", "src/main/manifests/" + app + "/AndroidManifest.xml");
        return properties;
    }
}
