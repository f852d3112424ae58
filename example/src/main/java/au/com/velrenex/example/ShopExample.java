/*
 * Initialises Environment from a folder path and prints the lines logged during init. It then
 * reads the same kind of values twice: through Config getters and sub-configs, and by mapping them
 * onto annotated classes with read.
 */
package au.com.velrenex.example;

import au.com.velrenex.core.config.Config;
import au.com.velrenex.core.config.ConfigValue;
import au.com.velrenex.core.config.Environment;
import au.com.velrenex.core.config.EnvironmentConfig;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the config folder given as the first argument for the application "shop", stage dev and
 * region eu, and prints what it reads.
 */
public class ShopExample {

	/**
	 * Filled by read from the db sub-config.
	 */
	public static class DbSettings {
		@ConfigValue(name = "url")
		String url;
		@ConfigValue(name = "pool")
		int pool;
	}

	public static class ShopSettings {
		@ConfigValue(name = "name")
		String name;
		@ConfigValue(name = "port")
		int port;
		@ConfigValue(name = "db")
		DbSettings db;
		// Not in the config folder, so the field keeps this value.
		@ConfigValue(name = "retries", required = false)
		int retries = 3;
	}

	public static void main(String[] args) {
		List<String> log = new ArrayList<>();
		// The log must be set before init, because init writes its lines during loading.
		Environment.setInfoLog(log);
		// Throws if no argument is given. No tmp or resource path is set.
		Environment.init("shop", EnvironmentConfig.Stage.dev, "eu", Paths.get(args[0]), null, null);
		for (String line : log) {
			System.out.println("info: " + line);
		}

		Config config = Environment.config();
		System.out.println("name     : " + config.getAsString("name"));
		// Getters throw IllegalArgumentException if the folder lacks currency, port, timeout or
		// the db values.
		System.out.println("currency : " + config.getAsString("currency"));
		System.out.println("port     : " + config.getAsInt("port"));
		System.out.println("timeout  : " + config.getAsDouble("timeout"));
		// The default here matches the initialiser of ShopSettings.retries.
		System.out.println("retries  : " + config.tryAsInt("retries", 3));

		Config db = config.getSubConfig("db");
		// getName gives the path with @ as the root, here @.db.
		System.out.println(db.getName() + "     : " + db.getAsString("url") + " pool " + db.getAsInt("pool"));

		ShopSettings settings = config.read(ShopSettings.class);
		System.out.println(String.format("settings : %s on port %d, db %s, retries %d",
				settings.name, settings.port, settings.db.url, settings.retries));
	}
}
