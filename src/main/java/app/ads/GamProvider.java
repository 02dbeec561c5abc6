package app.ads;

import com.pelririx.android.stats.ads.AdProvider;

public final class GamProvider extends AdProvider {
    public static final GamProvider instance
            = new GamProvider();

    public GamProvider() {
        // null fills the Kotlin constructor marker parameter
        super("gam", null);
    }
}
