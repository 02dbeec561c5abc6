package app.ads;

import com.pelririx.android.stats.ads.AdProvider;

/**
 * Provider tagged "admob"; it adds no state beyond the superclass.
 */
public final class AdMobProvider extends AdProvider {
    /**
     * Shared instance built at class load; the public constructor still allows separate instances.
     */
    public static final AdMobProvider instance
            = new AdMobProvider();

    public AdMobProvider() {
        // null fills the Kotlin constructor marker parameter
        super("admob", null);
    }
}
