package com.hp.eos.android.conf;

import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.exception.InitializeException;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * SystemConfig holds the configurations designed for entire application, use
 * {@code #CURRENT} to access the {@code SystemConfig} anywhere within entire
 * application life cycle.
 */
public class SystemConfig {

	private static final String TAG = SystemConfig.class.getSimpleName();

	// Application Configuration
	public static final String DEFAULT_SYSTEM_DATABASE = "eos.sqlite";

	public static int DEFAULT_CONFIG_ORIENTATION = 0;

	/**
	 * current {@code SystemConfig} reference, static and global
	 */
	public static SystemConfig CURRENT = null;

	/**
	 * true if in debugging mode
	 */
	public static boolean isDebug = false;

	// Environment
	private String env;
	// Application
	private String appName;
	private String appVersion;
	private String appBootstrap;
	// http service
	private String serverHttp;
	private String serverHttps;
	// storage
	private Storage storage;
	private String storageHome;
	private boolean storageProdMode;
	private String[] storageRequiredApps;
	// HTTP
	private int httpTimeout;
	private String httpUserAgent;
	private String httpProxyHost;
	private int httpProxyPort;
	// Database
	private String databaseSystem;
	// Others
	private Properties properties;

	/**
	 * Loading {@code SystemConfig} from properties using the given environment,
	 * 
	 * @param env
	 *            environment name
	 * @param properties
	 *            properties object
	 * @return new loaded {@code SystemConfig}
	 * @throws InitializeException
	 *             if the configuration cannot be loaded
	 */
	public static SystemConfig load(String env, Properties properties)
			throws InitializeException {
		// normalize properties, remove current environment prefix
		String envPrefix = "%" + env + ".";
		// Iterate over a copy of the keys, because setProperty below adds keys and the live key
		// set would fail on change. Keys must be Strings. With env "dev", "%dev.server.http" is
		// copied to "server.http" and overrides any unprefixed value; the prefixed key stays.
		for (Object k : properties.keySet().toArray()) {
			if (((String) k).startsWith(envPrefix)) {
				String key = ((String) k).substring(envPrefix.length());
				String value = properties.getProperty((String) k);
				properties.setProperty(key, value);
			}
		}

		SystemConfig config;
		try {
			// A missing required property surfaces as InitializeException.
			config = new SystemConfig(env, properties);
		} catch (ConfigurationException ex) {
			Log.e(TAG, "Unable to load the SystemConfig from the app.properties.", ex);
			throw new InitializeException(
					RuntimeContext.getString("boot_error_property_notfound")
					);
		}
		// CURRENT is replaced only after construction succeeds, so a failed load leaves the
		// previous config in place.
		CURRENT = config;
		return config;
	}

	/**
	 * Create new {@code SystemConfig} using given environment and properties values.
	 * 
	 * @param env
	 *            environment name
	 * @param properties
	 *            properties values
	 * @throws ConfigurationException
	 *             if a required property is missing
	 */
	private SystemConfig(String env, Properties properties)
			throws ConfigurationException {
		this.env = env;
		// Load configurations
		appName = properties.getProperty("app.name");
		// Only app.name and server.http are required; every other setting has a default.
		if (StringUtils.isEmpty(appName)) {
			throw new ConfigurationException("app.name");
		}
		appVersion = properties.getProperty("app.version", "0.0.0");
		appBootstrap = properties.getProperty("app.bootstrap", "Bootstrap");
		// The default in getProperty applies only to an absent key, so an empty value also needs
		// this fallback.
		if (StringUtils.isEmpty(appBootstrap)) {
			appBootstrap = "Bootstrap";
		}

		serverHttp = properties.getProperty("server.http");
		if (StringUtils.isEmpty(serverHttp)) {
			throw new ConfigurationException("server.http");
		}
		serverHttps = properties.getProperty("server.https");
		if (StringUtils.isEmpty(serverHttps)) {
			// With no https address, https requests use the http server.
			serverHttps = serverHttp;
		}

		// The name is case-insensitive. An unknown name makes valueOf throw
		// IllegalArgumentException, which is not a ConfigurationException and so passes through
		// load unwrapped.
		storage = Storage.valueOf(properties.getProperty("storage",
				Storage.AUTO.toString()).toUpperCase());
		// storage.home defaults to the app name.
		storageHome = properties.getProperty("storage.home", appName);
		// Only "prod", in any case, enables prod mode; an absent value means false.
		storageProdMode = "prod".equalsIgnoreCase(properties
				.getProperty("storage.mode"));
		// split returns null for a null value and an empty array for an empty one; both fall back
		// to the two defaults. Entries are not trimmed, so "a, b" yields " b".
		storageRequiredApps = StringUtils.split(
				properties.getProperty("storage.requiredApps"), ",");
		if (storageRequiredApps == null || storageRequiredApps.length == 0) {
			storageRequiredApps = new String[] { "Bootstrap", "framework" };
		}

		// A missing or non-numeric value gives 10000; the proxy port likewise falls back to 8080.
		httpTimeout = NumberUtils.toInt(properties.getProperty("http.timeout"),
				10000);
		httpUserAgent = properties.getProperty("http.userAgent", "EOS Client");
		httpProxyHost = properties.getProperty("http.proxyHost", "");
		httpProxyPort = NumberUtils.toInt(
				properties.getProperty("http.proxyPort"), 8080);

		databaseSystem = properties.getProperty("database.system");
		if (StringUtils.isEmpty(databaseSystem)) {
			databaseSystem = DEFAULT_SYSTEM_DATABASE;
		}
		// store the original properties
		this.properties = properties;
	}

	/**
	 * @return the env
	 */
	public String getEnv() {
		return env;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @return the appVersion
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * @return the appBootstrap application bootstrap, default is "Bootstrap"
	 */
	public String getAppBootstrap() {
		return appBootstrap;
	}

	/**
	 * @return the serverHttp
	 */
	public String getServerHttp() {
		return serverHttp;
	}

	/**
	 * @return the serverHttps
	 */
	public String getServerHttps() {
		return serverHttps;
	}

	/**
	 * @return the storage
	 */
	public Storage getStorage() {
		return storage;
	}

	/**
	 * @return the storageHome
	 */
	public String getStorageHome() {
		return storageHome;
	}

	/**
	 * @return the storageProdMode
	 */
	public boolean isStorageProdMode() {
		return storageProdMode;
	}

	/**
	 * @return the storageRequiredApps
	 */
	public String[] getStorageRequiredApps() {
		return storageRequiredApps;
	}

	/**
	 * @return the httpTimeout
	 */
	public int getHttpTimeout() {
		return httpTimeout;
	}

	/**
	 * @return the httpUserAgent
	 */
	public String getHttpUserAgent() {
		return httpUserAgent;
	}

	/**
	 * @return the httpProxyHost
	 */
	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	/**
	 * @param httpProxyHost
	 *            the httpProxyHost to set
	 */
	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}

	/**
	 * @return the httpProxyPort
	 */
	public int getHttpProxyPort() {
		return httpProxyPort;
	}

	/**
	 * @param httpProxyPort
	 *            the httpProxyPort to set
	 */
	public void setHttpProxyPort(int httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	/**
	 * 
	 * Returns system database configuration, EOS use sqlite as system database
	 * by default.
	 * 
	 * @return system database name
	 */
	public String getSystemDatabase() {
		return databaseSystem;
	}

	/**
	 * @param key
	 *            property key
	 * @return raw value of property
	 */
	public String get(String key) {
		return properties.getProperty(key);
	}

	/**
	 * @param key
	 *            property key
	 * @param defaultValue
	 *            default value to returns while key not found
	 * @return raw value of property
	 */
	public String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

}
