/*
 * Describes the running application's name, stage, region and paths, and exposes the Config
 * holding its loaded settings.
 */
package au.com.velrenex.core.config;

import java.nio.file.Path;

public interface EnvironmentConfig {
	Path getConfigPath();
	Path getTmpPath();
	Path getResourcePath();
	Stage getStage();
	String getApplicationName();
	String getRegion();
	Config config();
	boolean isProductionEnvironment();
	boolean isTestEnvironment();
	
	enum Stage {
		dev, qa, preprod, prod
	}
}
