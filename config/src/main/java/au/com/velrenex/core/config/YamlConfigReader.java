/*
 * Parses YAML with SnakeYAML and copies root entries into an EnvironmentConfigImp when their key's
 * stage and region parts match the environment. Each entry is checked before matching, so a null
 * or unsupported value aborts the load even under another stage. The root must be a map with
 * string keys; an empty document adds nothing.
 */
package au.com.velrenex.core.config;

import au.com.velrenex.core.validate.ValidateArg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

class YamlConfigReader {
	/**
	 * Minimum number of dot-separated parts in a root key; one less than this is the count of dots
	 * stripped before the stored key.
	 */
	private static final int SPLIT_COUNT = 3;
	private static final String ANY = "$";
	
	private EnvironmentConfigImp config;
	private Yaml yaml;

    public YamlConfigReader(EnvironmentConfigImp config) {
        ValidateArg.notNull("config", config);
        
        yaml = new Yaml();
        this.config = config;
    }

    public void readFromFile(Path path) throws IllegalArgumentException, IOException {
        ValidateArg.notNull("path", path);
        try (FileInputStream in = new FileInputStream(path.toFile())) {

            readFromStream(in);
            Environment.info(String.format("loaded config %s", path));

        }
    }

    public void readFromStream(InputStream in) throws IllegalArgumentException {
        ValidateArg.notNull("in", in);
        
        Object obj = null;
		try {
			obj = yaml.load(in);
		} catch (YAMLException e) {
			throw new IllegalArgumentException("invalid Yaml content", e);
		}
		readFromObject(obj);
    }

    public void readFromString(String content) throws IllegalArgumentException {
        ValidateArg.notEmpty("content", content);
        
        Object obj = null;
		try {
			obj = yaml.load(content);
		} catch (YAMLException e) {
			throw new IllegalArgumentException("invalid Yaml content", e);
		}
		readFromObject(obj);
    }

	@SuppressWarnings("unchecked")
	private void readFromObject(Object obj) throws IllegalArgumentException {

		// An empty document loads as null and is ignored.
		if (obj == null) {
    		return;
    	}
		
		// A non-map root, or a root key that is not a string, raises ClassCastException in here
		// and is reported as an unsupported root.
		try {
			readRootFromMap((Map<String, Object>) obj);
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("not supported yaml root type must be (Map<String,Object>)");
		}
	}

	private void readRootFromMap(Map<String, Object> map) {
        for (Map.Entry<String, Object> item : map.entrySet()) {
            checkItemObject(item.getKey(), item.getValue());
            addItem(item.getKey(), item.getValue());
        }
    }

    private void checkItemObject(String name, Object obj) throws IllegalArgumentException{
        if (obj == null) {
            throw new IllegalArgumentException(String.format("param '%s' is null", name));
        }

        // Only the top value is checked and a nested map is stored as is. A YAML true gives
        // Boolean, which is rejected at the root but accepted inside a map.
        if (!(obj instanceof Integer
                || obj instanceof Long
                || obj instanceof Double
                || obj instanceof String
                || obj instanceof Map<?, ?> )) {

            throw new IllegalArgumentException(String.format("unsuported type '%s' in yaml '%s' it must be Integer, String, Long, Double or Map", obj.getClass().getName(), name));
        }
    }

    // Root keys have the form <stage>.<region>.<key>, where "$" matches any stage or region
    private void addItem(String name, Object obj) throws IllegalArgumentException {
        String[] items = name.split("\\.");

        if (items.length < SPLIT_COUNT) {
            throw new IllegalArgumentException(String.format("Invalid root property name '%s' it must be *.*.* format", name));
        }

        // Stage is matched against the lowercase enum name and region exactly, so region 'EU' does
        // not match 'eu'. Unmatched entries are dropped without notice.
        if ((items[0].equals(ANY) || items[0].equals(config.getStage().name().toLowerCase())) &&
                (items[1].equals(ANY) || items[1].equals(config.getRegion())) ) {
            // Strips the first two parts and their dots: for 'prod.eu.db.url', 4 + 2 + 2 = 8
            // leaves 'db.url', and '$.$.timeout' gives 'timeout'.
            String keyName = name.substring(items[0].length() + items[1].length() + SPLIT_COUNT - 1 );


            config.addProperty(keyName, obj);

        }
    }
}
