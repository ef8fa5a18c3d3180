package io.display.sdk;

/**
 * DioActivity with a translucent theme (see AndroidManifest.xml), for ads whose activity type is
 * "translucent": the host's screen shows through their backdrop.
 */
public class DioTranslucentActivity extends DioActivity {
}
