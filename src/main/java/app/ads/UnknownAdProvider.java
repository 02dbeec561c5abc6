package app.ads;

import com.pelririx.android.stats.ads.AdProvider;

public final class UnknownAdProvider extends AdProvider {
    public static final UnknownAdProvider instance
            = new UnknownAdProvider();

    public UnknownAdProvider() {
        // null fills the Kotlin constructor marker parameter
        super("unknown", null);
    }
}
