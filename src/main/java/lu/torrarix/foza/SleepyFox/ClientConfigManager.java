/*
 * Returns the config from the provider given to setProvider, or a new defaults object when none is
 * set; the provider is static, so one setting applies to the whole process.
 */
package lu.torrarix.foza.SleepyFox;

import android.content.Context;

/**
 * Gives the client config through the provider that the SDK set, or the defaults.
 */
public class ClientConfigManager {
    public interface Provider {
        ClientConfig getConfig(Context context);
    }

    public static Provider provider;

    public static void setProvider(Provider newProvider) {
        provider = newProvider;
    }

    public static ClientConfig getConfig(Context context) {
        // The fallback is a new ClientConfig on each call, so changing the returned defaults has
        // no lasting effect.
        return provider == null ? new ClientConfig() : provider.getConfig(context);
    }
}
