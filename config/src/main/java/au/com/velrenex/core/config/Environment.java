/*
 * Holds the process-wide environment. init validates its arguments, records them as system
 * properties, builds an EnvironmentConfigImp, loads its config files through FolderConfigReader
 * and only then publishes it. Later init calls are ignored until unInit clears it, and env and
 * config throw until an init has succeeded. Startup messages go to an optional caller-supplied
 * list.
 */
package au.com.velrenex.core.config;

import au.com.velrenex.core.validate.ValidateArg;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public final class Environment {
	/**
	 * Receives startup messages when set; while null, messages are discarded.
	 */
	private static List<String> infoLog;
	/**
	 * Volatile so env() can read it without locking while init and unInit write it under the class
	 * lock.
	 */
	private static volatile EnvironmentConfig envConfig;
	
	public static void setInfoLog(List<String> info) {
		infoLog = info;
	}
	
	private Environment() {
	}

	public static void init(String applicationName, EnvironmentConfig.Stage stage, String region) {
		init(applicationName, stage, region, null, null, null);
	}

	public static synchronized void init(String applicationName, EnvironmentConfig.Stage stage, String region, Path configPath, Path tmpPath, Path resourcePath) {

		ValidateArg.notEmpty("applicationName", applicationName);
		ValidateArg.notNull("stage",  stage);
		ValidateArg.notNull("region",  region);
		
		// Only the first successful init takes effect; a later call with different arguments is
		// silently ignored.
		if (envConfig == null) {
			System.setProperty("au.com.velrenex.platform.appname", applicationName==null ? "" :  applicationName);
			System.setProperty("au.com.velrenex.platform.region",  region==null ? "" : region);
			System.setProperty("au.com.velrenex.platform.stage",  stage==null ? "" : stage.toString());
			System.setProperty("au.com.velrenex.platform.path.tmp",  tmpPath==null ? "" : tmpPath.toString());
			System.setProperty("au.com.velrenex.platform.path.res",  resourcePath==null ? "" : resourcePath.toString());


			// This constructor checks that region is not empty, so an empty region fails here, after
			// the system properties above have already been set.
			EnvironmentConfigImp config = new EnvironmentConfigImp(applicationName, stage, region, configPath, tmpPath, resourcePath);
			info(String.format("stage    : %s", stage));
			info(String.format("region   : %s", region));
			info(String.format("appName  : %s", applicationName));
			info(String.format("confPath : %s", configPath));
			info(String.format("tmpPath  : %s", tmpPath));
			info(String.format("resPath  : %s", resourcePath));

			FolderConfigReader reader = new FolderConfigReader(config);
			
			try {
				
				reader.load();
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			// Assigned last, so a load failure leaves it null and init may be retried. Such a
			// failure is either an IOException wrapped in RuntimeException or an
			// IllegalArgumentException from bad YAML.
			envConfig = config;
			
		}
	}

	public static EnvironmentConfig env() {
		if (envConfig ==null) {
			throw new IllegalArgumentException("EnvironmentConfig not initialized");
		}
		return envConfig;
	}

	public static Config config() {
		return env().config();
	}

	public static synchronized void unInit() {
		if (envConfig != null) {
			envConfig = null;
		}
	}
	
    protected static void info(String info) {
        if (infoLog != null) {
            infoLog.add(info);
        }
    }
}
