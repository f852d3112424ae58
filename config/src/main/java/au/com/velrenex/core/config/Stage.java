/*
 * Top-level enum of the four deployment stages, separate from EnvironmentConfig.Stage.
 */
package au.com.velrenex.core.config;

public enum Stage {
	dev, qa, preprod, prod
}
