package app.ads;

import com.pelririx.android.stats.ads.AdProvider;

public final class AppLovinAdProvider extends AdProvider {
    public static final AppLovinAdProvider instance
            = new AppLovinAdProvider();

    /**
     * The tag "appLovin" is camel case, unlike the all-lower-case tags of the other providers.
     */
    public AppLovinAdProvider() {
        // null fills the Kotlin constructor marker parameter
        super("appLovin", null);
    }
}
