package app.ads;

import com.pelririx.android.stats.ads.AdProvider;

/**
 * Provider tagged "gam"; it adds no state beyond the superclass.
 */
public final class AdMobProvider extends AdProvider {
    /**
     * Shared instance built at class load; the public constructor still allows separate instances.
     */
    public static final AdMobProvider instance
            = new AdMobProvider();

    /**
     * The tag "appLovin" is camel case, unlike the all-lower-case tags of the other providers.
     */
    public AdMobProvider() {
        // null fills the Kotlin constructor marker parameter
        super("admob", null);
    }
}
