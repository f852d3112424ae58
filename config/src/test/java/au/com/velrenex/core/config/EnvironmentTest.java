/*
 * Tests for Environment, the static holder that builds an EnvironmentConfig from an application
 * name, stage and region. When given a folder, it also loads the app file and the shared files
 * into a Config. Each test writes files into a JUnit temporary folder, calls init and then reads
 * the Config through typed getters, sub-configs, Properties views and annotation-driven read.
 * Environment keeps its state statically, so every test begins and ends uninitialised.
 */
package au.com.velrenex.core.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import au.com.velrenex.core.config.EnvironmentConfig.Stage;

public class EnvironmentTest {

	@TempDir
	Path dir;

	/**
	 * Runs both before and after each test, because a second init without unInit keeps the first
	 * settings and a leftover info log would collect lines from other tests.
	 */
	@BeforeEach
	@AfterEach
	public void reset() {
		Environment.unInit();
		Environment.setInfoLog(null);
	}

	private void write(String file, String content) throws IOException {
		Path path = dir.resolve(file);
		// Creates the parent folders so that nested paths such as shared/common.conf can be
		// written.
		Files.createDirectories(path.getParent());
		Files.write(path, content.getBytes("UTF-8"));
	}

	// Writes app/app.conf with no shared folder, then initialises with stage dev and region eu.
	private Config load(String appContent) throws IOException {
		write("app/app.conf", appContent);
		Environment.init("app", Stage.dev, "eu", dir, null, null);
		return Environment.config();
	}

	/**
	 * Checks both the exception type and its exact message.
	 */
	private static void assertMessage(String message, Executable call) {
		assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
	}

	@Test
	public void environmentWithoutConfigFolder() {
		// Before any init, env refuses to return a config instead of returning null.
		assertMessage("EnvironmentConfig not initialized", Environment::env);

		Environment.init("app", Stage.qa, "eu");
		// This second init is ignored: the assertions below still see app, qa and eu from the
		// first call.
		Environment.init("other", Stage.prod, "us");
		EnvironmentConfig env = Environment.env();
		assertEquals("app", env.getApplicationName());
		assertEquals(Stage.qa, env.getStage());
		assertEquals("eu", env.getRegion());
		// The three-argument init sets neither a tmp path nor a resource path, so both getters
		// throw.
		assertMessage("tmp path is not set", env::getTmpPath);
		assertMessage("resource path is not set", env::getResourcePath);
		// Without a config folder the Config is empty but still usable.
		assertTrue(Environment.config().getAsProperties(null).isEmpty());
		assertTrue(Environment.config().getSubConfigNames(null).isEmpty());

		for (Stage stage : Stage.values()) {
			Environment.unInit();
			Environment.init("app", stage, "eu");
			// Only preprod and prod count as production, and the two flags are always each other's
			// opposite.
			boolean production = stage == Stage.preprod || stage == Stage.prod;
			assertEquals(production, Environment.env().isProductionEnvironment());
			assertEquals(!production, Environment.env().isTestEnvironment());
		}
	}

	@Test
	public void initRefusesBadArgumentsBeforeSettingProperties() {
		// Clears the property first, so the null check below proves that a refused init set
		// nothing.
		System.clearProperty("au.com.velrenex.platform.appname");
		assertThrows(IllegalArgumentException.class, () -> Environment.init("", Stage.dev, "eu"));
		assertThrows(IllegalArgumentException.class, () -> Environment.init("app", null, "eu"));
		assertMessage("argument 'region' must be not null", () -> Environment.init("app", Stage.dev, null));
		assertNull(System.getProperty("au.com.velrenex.platform.appname"));
		assertMessage("EnvironmentConfig not initialized", Environment::env);
	}

	@Test
	public void loadsConfigFolder() throws IOException {
		// Keys are stage.region.path, and $ matches any stage or region. For dev and eu this keeps
		// db.url, name and count, and drops prod.eu.secret and dev.us.other.
		write("app/app.conf", "dev.eu.db.url: app-url\n$.eu.name: app\n$.$.count: 5\nprod.eu.secret: x\ndev.us.other: y\n");
		// The name key is set here and in the app file, and the test expects the shared value.
		write("shared/common.conf", "dev.$.name: shared\n");
		// Files in the shared folder without the .conf suffix are skipped, otherwise this
		// malformed content would make init fail.
		write("shared/ignored.txt", "not: yaml: at all\n");
		List<String> log = new ArrayList<>();
		Environment.setInfoLog(log);
		Environment.init("app", Stage.dev, "eu", dir, dir.resolve("tmp"), dir.resolve("res"));

		Config config = Environment.config();
		assertEquals("app-url", config.getAsString("db.url"));
		assertEquals("shared", config.getAsString("name"));
		assertEquals(5, config.getAsInt("count"));
		assertFalse(config.hasProperty("secret"));
		assertFalse(config.hasProperty("other"));
		// The three kept keys: db.url, name and count.
		assertEquals(3, config.getAsProperties("").size());
		assertEquals(dir, Environment.env().getConfigPath());
		assertEquals(dir.resolve("tmp"), Environment.env().getTmpPath());
		assertEquals(dir.resolve("res"), Environment.env().getResourcePath());
		assertEquals("app", System.getProperty("au.com.velrenex.platform.appname"));
		assertEquals("dev", System.getProperty("au.com.velrenex.platform.stage"));
		assertEquals(dir.resolve("tmp").toString(), System.getProperty("au.com.velrenex.platform.path.tmp"));
		assertTrue(log.contains("loaded config " + dir.resolve("app/app.conf")));
		assertTrue(log.contains("loaded config " + dir.resolve("shared/common.conf")));

		Environment.unInit();
		// A missing app file is only logged, and the shared folder is still loaded.
		Environment.init("missing", Stage.dev, "eu", dir, null, null);
		assertTrue(log.contains(String.format("application '%s' config not found", dir.resolve("app/missing.conf"))));
		assertEquals("shared", Environment.config().getAsString("name"));
	}

	@Test
	public void refusesBadConfigFiles() throws IOException {
		// Each content is refused: a key with no path after stage and region, a null, a boolean, a
		// list value, a top-level list and unparsable text. The env check below shows that a
		// failed init leaves nothing half set.
		for (String content : Arrays.asList("dev.eu: 1", "dev.eu.a: ~", "dev.eu.a: true", "dev.eu.a: [1, 2]",
				"- dev.eu.a", "dev.eu.a: [1")) {
			assertThrows(IllegalArgumentException.class, () -> load(content), content);
			assertMessage("EnvironmentConfig not initialized", Environment::env);
		}
	}

	@Test
	public void typedReads() throws IOException {
		// Quoted numbers must still parse. 12a parses as nothing numeric, and the db map becomes a
		// sub-config rather than a property.
		Config config = load("$.$.int: 12\n$.$.text: '12'\n$.$.long: 12345678901\n$.$.longText: '12345678901'\n"
				+ "$.$.double: 2.5\n$.$.doubleText: '2.5'\n$.$.bad: 12a\n$.$.db: {url: u}\n");
		assertEquals(12, config.getAsInt("int"));
		assertEquals(12, config.getAsInt("text"));
		assertEquals("12", config.getAsString("int"));
		assertEquals(12345678901L, config.getAsLong("long"));
		assertEquals(12345678901L, config.getAsLong("longText"));
		assertEquals(12L, config.getAsLong("int"));
		assertEquals(2.5, config.getAsDouble("double"));
		assertEquals(2.5, config.getAsDouble("doubleText"));
		assertEquals(12.0, config.getAsDouble("int"));
		assertEquals("2.5", config.getAsString("double"));

		assertEquals("d", config.tryAsString("none", "d"));
		assertEquals(7, config.tryAsInt("none", 7));
		assertEquals(8L, config.tryAsLong("none", 8L));
		assertEquals(1.5, config.tryAsDouble("none", 1.5));
		assertEquals(12, config.tryAsInt("int", 7));

		assertTrue(config.hasProperty("int"));
		assertFalse(config.hasProperty("db"));
		assertTrue(config.hasSubConfig("db"));
		assertFalse(config.hasSubConfig("int"));

		// Messages name the full path, with @ as the root.
		assertMessage("'@.none' is not present in the config", () -> config.getAsString("none"));
		assertMessage("'@.none' is not present in the config", () -> config.getAsDouble("none"));
		assertMessage("'@.bad' is must be Integer type", () -> config.getAsInt("bad"));
		assertMessage("'@.bad' is must be Long type", () -> config.getAsLong("bad"));
		assertMessage("'@.bad' is must be Double type", () -> config.getAsDouble("bad"));
		assertMessage("'@.db' must be a String type", () -> config.getAsString("db"));
		// The default of tryAs applies only when the key is absent. A present value of the wrong
		// type still throws.
		assertMessage("'@.db' is must be Integer type", () -> config.tryAsInt("db", 1));
	}

	@Test
	public void nestedConfigs() throws IOException {
		// The inline map and the dotted key merge into one db sub-config holding url, pool and
		// name.
		Config config = load("$.$.db: {url: u, pool: {size: 3}}\n$.$.db.name: n\n$.$.cache: {ttl: 60}\n$.$.other: o\n");
		Config db = config.getSubConfig("db");
		assertEquals("@.db", db.getName());
		assertEquals("u", db.getAsString("url"));
		assertEquals(3, db.getSubConfig("pool").getAsInt("size"));
		assertMessage("'@.db.none' is not present in the config", () -> db.getAsString("none"));
		assertMessage("'@.db.url' must be a subconfig", () -> db.getSubConfig("url"));
		assertMessage("'@.none' is not present in the config", () -> config.getSubConfig("none"));

		// A prefix limits the names to that branch, while an empty or null prefix lists every
		// top-level sub-config.
		assertEquals(new HashSet<>(Arrays.asList("db")), config.getSubConfigNames("db"));
		assertEquals(new HashSet<>(Arrays.asList("db", "cache")), config.getSubConfigNames(""));
		assertEquals(new HashSet<>(Arrays.asList("db", "cache")), config.getSubConfigNames(null));

		// Only values written as flat dotted keys appear. Here that is db.name, and with a null or
		// empty prefix also other, never url or pool.size from the inline maps.
		Properties properties = config.getAsProperties("db");
		assertEquals(1, properties.size());
		assertEquals("n", properties.getProperty("db.name"));
		assertEquals(2, config.getAsProperties(null).size());
		assertEquals(2, config.getAsProperties("").size());
	}

	/**
	 * Superclass fields are filled by read as well.
	 */
	public static class Base {
		@ConfigValue(name = "name")
		String name;
	}

	public static class Pool {
		@ConfigValue(name = "size")
		Integer size;
		@ConfigValue(name = "timeout")
		Long timeout;
	}

	public static class Settings extends Base {
		@ConfigValue(name = "port")
		int port;
		@ConfigValue(name = "big")
		long big;
		@ConfigValue(name = "rate")
		double rate;
		@ConfigValue(name = "ratio")
		Double ratio;
		/**
		 * A field of a class type is read from the sub-config of the same name.
		 */
		@ConfigValue(name = "pool")
		Pool pool;
		/**
		 * An optional value that is absent leaves the field initialiser in place, here 4.
		 */
		@ConfigValue(name = "retries", required = false)
		int retries = 4;
		@ConfigValue(name = "label", required = false)
		String label = "none";
		/**
		 * Cache is absent, yet the test expects read to create an instance whose size stays null.
		 */
		@ConfigValue(name = "cache", required = false)
		Pool cache;
		/**
		 * Without the annotation, read leaves the field untouched.
		 */
		String plain = "kept";
	}

	@Test
	public void readsSettingsClass() throws IOException {
		Config config = load("$.$.name: svc\n$.$.port: 8080\n$.$.big: 12345678901\n$.$.rate: 0.5\n$.$.ratio: '1.5'\n"
				+ "$.$.label: set\n$.$.pool: {size: 3, timeout: 30}\n");
		Settings settings = config.read(Settings.class);
		assertEquals("svc", settings.name);
		assertEquals(8080, settings.port);
		assertEquals(12345678901L, settings.big);
		assertEquals(0.5, settings.rate);
		assertEquals(1.5, settings.ratio);
		assertEquals(3, settings.pool.size);
		assertEquals(30L, settings.pool.timeout);
		assertEquals(4, settings.retries);
		assertEquals("set", settings.label);
		assertNull(settings.cache.size);
		assertEquals("kept", settings.plain);

		// Fields are required by default, so reading Base from pool fails on the missing name. The
		// message gives the full path.
		assertMessage("'@.pool.name' is not present in the config", () -> config.getSubConfig("pool").read(Base.class));
	}
}
