/*
 * Singleton front over PropertyReader that hands settings out as strings and booleans.
 */
package unnamed;

/**
 * The client's settings for the script (natives -637 and -636), read from the settings file
 * that ships in the assets, operamini.properties.
 */
public final class ConfigStore {
    private static ConfigStore instance;

    /**
     * Synchronized, so two first callers cannot create two instances.
     */
    public static synchronized ConfigStore get() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    /** Reads the settings file now, so the script's first question does not wait on it. */
    public void load() {
        // The result is thrown away; the lookup is made only to get PropertyReader to load.
        PropertyReader.get("");
    }

    /** The setting's value, or null when it is not set. */
    public String getString(String key) {
        return PropertyReader.get(key);
    }

    /** True only for a setting whose value is "true", in any case. */
    public boolean getBoolean(String key) {
        // A missing setting is null, which parses as false.
        return Boolean.parseBoolean(PropertyReader.get(key));
    }
}
