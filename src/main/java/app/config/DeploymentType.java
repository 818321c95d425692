/*
 * Tells a development deployment apart from a production one.
 */
package app.config;

/**
 * The deployment.type values of env.properties.
 */
public enum DeploymentType {
    DEVELOPMENT,
    PRODUCTION
}
