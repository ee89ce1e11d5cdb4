// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (the app names it in the
// package remoteconfig). A plain stand-in, not the library: it holds the minimum fetch interval;
// the stand-in fetches on every call anyway.
package remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds;

        /** Sets the minimum fetch interval in seconds. */
        public Builder e(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        /** Builds the settings. */
        public FirebaseRemoteConfigSettings c() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}
