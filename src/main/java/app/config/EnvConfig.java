package app.config;

import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Single instance handler for the env.properties resource, containing
 * any environmental information.
 */
public final class EnvConfig {

    // ----------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------
    private static final EnvConfig instance;
    private Properties properties;

    // ----------------------------------------------------------------
    // Initialization
    // ----------------------------------------------------------------
    static {
        // The static initializer runs once during class initialization, so every caller shares
        // this instance and env.properties is read only once.
        instance = new EnvConfig();
    }

    // ----------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------
    private EnvConfig() {
        this.properties = new Properties();
        try {
            // env.properties must sit at the classpath root. A missing resource gives a null
            // stream, which Properties.load rejects with NullPointerException during class
            // initialization. Only an IOException while reading or closing is logged, and it leaves
            // the properties empty.
            InputStream stream = this.getClass().getResourceAsStream("/env.properties");
            try {
                this.properties.load(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Logger.info("Configuration", "Failed to initialize properties file");
            Logger.error("Configuration", e.toString());
        }
    }

    // ----------------------------------------------------------------
    // Contract
    // ----------------------------------------------------------------

    /**
     * Gets the single instance of the configuration object.
     * @return The instantiated configuration object.
     */
    public static EnvConfig getInstance() {
        return (instance);
    }

    /**
     * Whether or not the configuration is for development mode.
     * @return true or false.
     */
    public boolean isDevelopment() {
        // "deployment.type" must be present, because a null property throws here. The value is
        // compared, ignoring case, with the string form of DEVELOPMENT.
        return (this.properties.getProperty("deployment.type").equalsIgnoreCase(DeploymentType.DEVELOPMENT.toString()));
    }

    /**
     * The webcontent host connection url.
     * @return The webcontent host connection url.
     */
    public String getWebcontentHost() {
        // Like every getter below, this returns null when the key is absent from env.properties.
        return (this.properties.getProperty("webcontent.host"));
    }

    /**
     * Returns the webcontent username.
     * @return The webcontent username.
     */
    public String getWebcontentUsername() {
        return (this.properties.getProperty("webcontent.username"));
    }

    /**
     * Returns the webcontent password.
     * @return The webcontent password.
     */
    public String getWebcontentPassword() {
        return (this.properties.getProperty("webcontent.password"));
    }

    /**
     * Returns the prepare url.
     * @return The prepare url.
     */
    public String getPrepareUrl() {
        return (this.properties.getProperty("url.prepare"));
    }

    /**
     * Returns the networkUrl url.
     * @return The networkUrl url.
     */
    public String getNetworkUrl() {
        return (this.properties.getProperty("url.network"));
    }

    /**
     * Returns the dummy MO url.
     * @return The dummy MO url.
     */
    public String getDummyMoUrl() {
        return (this.properties.getProperty("url.dummy.mo"));
    }

    /**
     * Returns the SDK Version as a string.
     * @return The SDK Version as a string.
     */
    public String getSdkVersion() {
        return (this.properties.getProperty("sdk.version"));
    }

    /**
     * Returns the progress url.
     * @return The progress url.
     */
    public String getProgressUrl() {
        return (this.properties.getProperty("url.progress"));
    }
}
