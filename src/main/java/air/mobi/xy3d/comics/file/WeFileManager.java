/*
 * Lazily creates one shared instance that owns one Config. The first getconfig call builds the
 * Config and parses its stored config string. Both accessors are synchronized, so concurrent first
 * calls share one instance.
 */
package air.mobi.xy3d.comics.file;

public class WeFileManager implements FileConstans {

    private static WeFileManager _instance = null;
    private Config _config = null;

    public synchronized static WeFileManager getInstance() {
        if (_instance == null) {
            _instance = new WeFileManager();
        }

        return _instance;
    }

    public synchronized Config getconfig() {
        if (_config == null) {
            loadConfig();
        }
        return _config;
    }

    /**
     * Creates the config and parses the stored configuration.
     */
    private synchronized void loadConfig() {
        // _config is assigned even when parsing fails, so later getconfig calls return it without
        // retrying; check isConfigPrepared.
        _config = new Config();
        _config.getConfigAndParse();
    }
}
