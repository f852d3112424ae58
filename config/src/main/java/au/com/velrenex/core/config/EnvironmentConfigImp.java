/*
 * Stores the application name, stage, region and paths given to Environment, and owns the mutable
 * map behind its root Config. YAML readers in this package fill that map through addProperty after
 * construction.
 */
package au.com.velrenex.core.config;

import au.com.velrenex.core.validate.ValidateArg;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

class EnvironmentConfigImp implements EnvironmentConfig {
	private String applicationName;
	private EnvironmentConfig.Stage stage;
	private Path configPath;
	private Path tmpPath;
	private Path resourcePath;
	private String region;
	private Map<String, Object> properties;
	private Config config;

	public EnvironmentConfigImp(String applicationName, EnvironmentConfig.Stage stage, String region, Path configPath, Path tmpPath, Path resourcePath) throws IllegalArgumentException {

		// The ConfigImp shares this map, so entries added later by addProperty are visible through
		// config(). Its root name '@' prefixes error messages.
		properties = new HashMap<>();
		config = new ConfigImp("@", properties);

		
		ValidateArg.notEmpty("applicationName", applicationName);
		ValidateArg.notNull("stage",  stage);
		ValidateArg.notEmpty("region", region);

		this.region = region;
		this.configPath = configPath;
		this.applicationName = applicationName;
		this.tmpPath = tmpPath;
		this.resourcePath = resourcePath;

        this.stage = stage;
	}

	@Override
	public Path getConfigPath() {
		return configPath;
	}

	@Override
	public Path getTmpPath() {
        // getConfigPath may return null, but the tmp and resource paths throw when unset.
        if (tmpPath == null) {
			throw new IllegalArgumentException("tmp path is not set");
		}
        return tmpPath;
    }

	@Override
	public Path getResourcePath() {
		if (resourcePath == null) {
			throw new IllegalArgumentException("resource path is not set");
		}
		return resourcePath;
	}

	@Override
	public Stage getStage() {
		return stage;
	}

	@Override
	public String getApplicationName() {
		return applicationName;
	}

	@Override
	public String getRegion() {
		return region;
	}

	@Override
	public Config config() {
		return config;
	}

	@Override
	public boolean isProductionEnvironment() {
        // preprod counts as production; dev and qa count as test.
        return (stage == Stage.prod || stage == Stage.preprod);
    }
	
	@Override
	public boolean isTestEnvironment() {
        return !isProductionEnvironment();
    }

	/**
	 * A repeated key replaces the earlier value, so the last file read wins.
	 */
	protected void addProperty(String key, Object item) throws IllegalArgumentException {
		properties.put(key, item);
	}
}
