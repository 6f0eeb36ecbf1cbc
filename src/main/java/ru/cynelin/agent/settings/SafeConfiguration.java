/*
 * Extends Commons Configuration properties handling with a factory that binds a file, sets the
 * encoding, disables list-delimiter splitting and attaches a change-detecting reload strategy
 * before loading. Its getters turn blank strings into null and return the given default when a
 * value cannot be converted. The static helpers loadProperties and writeProperties wrap create and
 * save, and they log failures instead of throwing them.
 */
package ru.cynelin.agent.settings;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeConfiguration extends PropertiesConfiguration {
    private static final Logger log = LoggerFactory.getLogger(SafeConfiguration.class);

    public static SafeConfiguration create(final File file) throws ConfigurationException {
        return create(file, "UTF-8");
    }

    public static SafeConfiguration create(final File file, String encoding) throws ConfigurationException {
        final SafeConfiguration result = new SafeConfiguration();
        // All settings are applied before load, so the file is parsed with the chosen encoding and
        // without delimiter splitting.
        result.setFile(file);
        result.setEncoding(encoding);
        // With delimiter parsing disabled, a value containing commas stays one string instead of
        // becoming a list.
        result.setDelimiterParsingDisabled(true);
        FileChangedReloadingStrategy reloadingStrategy = new FileChangedReloadingStrategy();
        // The file's modification time is checked at most once every 100 ms, and a changed file is
        // reloaded on access.
        reloadingStrategy.setRefreshDelay(100L);
        reloadingStrategy.setConfiguration(result);
        result.setReloadingStrategy(reloadingStrategy);
        // A missing file gives an empty configuration that stays bound to the file, so a later
        // save can create it.
        if (file.exists()) {
            result.load(file);
        }
        return result;
    }

    public void save(final Path path) throws ConfigurationException {
        save(path.toFile());
    }

    public String getString(final String key) {
        // Goes through the override below, so a missing key yields null.
        return getString(key, null);
    }

    //пустые значения мапим на null, вместо строк
    @Override
    public String getString(final String key, final String defaultValue) {
        // The result is trimmed, for example " a " becomes "a" and "  " becomes null. The default
        // is trimmed too.
        return StringUtils.trimToNull(super.getString(key, defaultValue));
    }

    public long getLongSafe(final String key, final long defaultValue) {
        try {
            // A value that cannot be converted, such as "abc", makes getLong throw, and the
            // default is returned instead.
            return getLong(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int getIntSafe(final String key, final int defaultValue) {
        try {
            return getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }


    public boolean getBooleanSafe(final String key, boolean defaultValue) {
        try {
            return getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }


    /**
     * Returns null when create fails, so callers must check for null.
     */
    public static SafeConfiguration loadProperties(Path path) {
        SafeConfiguration properties = null;
        try {
            properties = SafeConfiguration.create(path.toFile());
        } catch (Exception e) {
            log.error("Unable to load properties from path {}", path, e);
        }
        return properties;
    }

    /**
     * Failures are only logged, so the caller cannot tell whether the write succeeded.
     */
    public static void writeProperties(Path path, PropertiesConfiguration startSettings) {
        try {
            startSettings.save(path.toFile());
        } catch (Exception e) {
            log.error("Unable to write path {}", path, e);
        }
    }
}
