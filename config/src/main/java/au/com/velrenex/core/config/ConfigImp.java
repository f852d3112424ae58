/*
 * Implements Config over a key-to-value map in which String, Integer, Long and Double values are
 * properties and any Map is a sub-config. Each getAs and tryAs method looks the key up and hands
 * the raw value to a to...Value converter. That converter throws IllegalArgumentException with a
 * 'configName.key' message when the value is absent or cannot convert, and tryAs returns its
 * default only when the lookup gives null. read creates an object and fills its @ConfigValue
 * fields through these getters, recursing into sub-configs for nested object fields.
 */
package au.com.velrenex.core.config;

import au.com.velrenex.core.validate.ValidateArg;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

class ConfigImp implements Config {
	/**
	 * Kept by reference, not copied, so later puts into the caller's map show through this
	 * instance.
	 */
	private Map<String, Object> properties;
	/**
	 * Dotted path used in messages: '@' at the root, and '@.db' for its sub-config db.
	 */
	private String configName;
	private static final String ERROR_CONFIG = "'%s.%s' is not present in the config";

	public ConfigImp(String configName, Map<String, Object> properties)
			throws IllegalArgumentException {
		ValidateArg.notNull("configName", configName);
		ValidateArg.notNull("properties", properties);
		this.properties = properties;
		this.configName = configName;
	}
	
	@Override
	public String getName() {
		return configName;
	}

	/**
	 * True only for a scalar value. A key holding a Map gives false here and true from
	 * hasSubConfig, while a Boolean or List gives false from both.
	 */
	@Override
	public boolean hasProperty(String name) {
		return isProperty(properties.get(name));
	}

	@Override
	public boolean hasSubConfig(String name) {
		return isSubConfig(properties.get(name));
	}
	
	/**
	 * A String is returned as is and numbers go through toString, so a Double 2 gives "2.0"; a Map
	 * is rejected.
	 */
	private String toStringValue(String name, Object obj) {
		if (obj == null) {
			throw new IllegalArgumentException(String.format(
					ERROR_CONFIG, configName, name));
		}

		if (obj instanceof String) {
			return (String) obj;
		}

		if (isProperty(obj)) {
			return obj.toString();
		}

		throw new IllegalArgumentException(String.format(
				"'%s.%s' must be a String type", configName, name));

	}

	@Override
	public String getAsString(String name) {
		ValidateArg.notEmpty("name", name);
		Object obj = properties.get(name);
		return toStringValue(name, obj);
	}

	@Override
	public String tryAsString(String name, String defaultValue) {
		// Only a null lookup falls back to the default; a value of the wrong kind, such as a Map,
		// still throws.
		Object obj = properties.get(name);
		if (obj == null) {
			return defaultValue;
		}
		return toStringValue(name, obj);
	}

	/**
	 * A Long is narrowed by intValue, so 4294967297 becomes 1, and a Double is truncated toward
	 * zero, so -2.9 becomes -2.
	 */
	private int toIntValue(String name, Object obj) {
		if (obj == null) {
			throw new IllegalArgumentException(String.format(
					ERROR_CONFIG, configName, name));
		}

		if (obj instanceof Integer) {
			return (Integer) obj;
		}

		if (obj instanceof String) {
			// parseInt's NumberFormatException is an IllegalArgumentException, so "3.5" or "12a"
			// is caught here and rethrown with the key.
			try {
				return Integer.parseInt((String) obj);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(String.format(
						"'%s.%s' is must be Integer type", configName, name), e);

			}
		}
		if (obj instanceof Long) {
			return ((Long) obj).intValue();
		}

		if (obj instanceof Double) {
			return ((Double) obj).intValue();
		}

		throw new IllegalArgumentException(String.format(
				"'%s.%s' is must be Integer type", configName, name));
	}

	@Override
	public int getAsInt(String name) {
		ValidateArg.notEmpty("name", name);
		Object obj = properties.get(name);
		return toIntValue(name, obj);
	}

	@Override
	public int tryAsInt(String name, int defaultValue) {
		Object obj = properties.get(name);
		if (obj == null) {
			return defaultValue;
		}
		return toIntValue(name, obj);
	}

	private long toLongValue(String name, Object obj) {
		if (obj == null) {
			throw new IllegalArgumentException(String.format(
					ERROR_CONFIG, configName, name));
		}

		if (obj instanceof Integer) {
			return ((Integer) obj).longValue();
		}

		if (obj instanceof Long) {
			return (Long) obj;
		}

		if (obj instanceof Double) {
			return ((Double) obj).longValue();
		}

		// A String must be a whole number, so "9.0" fails even though a Double 9.0 gives 9.
		if (obj instanceof String) {
			try {
				return Long.parseLong((String) obj);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(String.format(
						"'%s.%s' is must be Long type", configName, name), e);

			}
		}

		throw new IllegalArgumentException(String.format(
				"'%s.%s' is must be Long type", configName, name));
	}

	@Override
	public long getAsLong(String name) throws IllegalArgumentException {
		ValidateArg.notEmpty("name", name);
		Object obj = properties.get(name);
		return toLongValue(name, obj);
	}

	@Override
	public long tryAsLong(String name, long defaultValue) {
		Object obj = properties.get(name);
		if (obj == null) {
			return defaultValue;
		}
		return toLongValue(name, obj);
	}

	private double toDoubleValue(String name, Object obj) {
		if (obj == null) {
			throw new IllegalArgumentException(String.format(
					ERROR_CONFIG, configName, name));
		}

		if (obj instanceof Double) {
			return (Double) obj;
		}

		if (obj instanceof Integer) {
			return ((Integer) obj).doubleValue();
		}

		if (obj instanceof Long) {
			return ((Long) obj).doubleValue();
		}

		// parseDouble also accepts forms such as "1e3" and "NaN".
		if (obj instanceof String) {
			try {
				return Double.parseDouble((String) obj);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(String.format(
						"'%s.%s' is must be Double type", configName, name), e);

			}
		}

		throw new IllegalArgumentException(String.format(
				"'%s.%s' is must be Double type", configName, name));
	}

	@Override
	public double getAsDouble(String name) throws IllegalArgumentException {
		ValidateArg.notEmpty("name", name);
		Object obj = properties.get(name);
		return toDoubleValue(name, obj);
	}

	@Override
	public double tryAsDouble(String name, double defaultValue) {
		ValidateArg.notEmpty("name", name);
		Object obj = properties.get(name);
		if (obj == null) {
			return defaultValue;
		}

		return toDoubleValue(name, obj);
	}

	/**
	 * The returned instance wraps the nested map itself and is named parent plus key, so '@' and
	 * 'db' give '@.db'.
	 */
	@Override
	public Config getSubConfig(String name) {
		ValidateArg.notEmpty("name", name);
		Object obj = properties.get(name);
		if (obj == null) {
			throw new IllegalArgumentException(String.format(
					ERROR_CONFIG, configName, name));
		}
		if (isSubConfig(obj)) {
			return new ConfigImp(String.format("%s.%s", configName, name), (Map<String, Object>) obj);
		} else {
			throw new IllegalArgumentException(String.format(
					"'%s.%s' must be a subconfig", configName, name));
		}
	}

	/**
	 * Keys keep their full name, so prefix 'db.' yields 'db.url', not 'url'. A null or empty
	 * prefix takes all keys, and Map values are skipped.
	 */
	@Override
	public Properties getAsProperties(String prefix) {
		Properties result = new Properties();
		Object value = null;
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			if (prefix==null || prefix.isEmpty() || property.getKey().startsWith(prefix)) {
				value = property.getValue();
				if (isProperty(value)) {
					result.setProperty(property.getKey(), value.toString());
				}
				
			}
		}
		
		return result;
	}

	/**
	 * Only this level is scanned, so maps nested deeper are not listed.
	 */
	@Override
	public Set<String> getSubConfigNames(String prefix) {
		Set<String> result = new HashSet<>();
		Object value = null;
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			if (prefix==null || prefix.isEmpty() || property.getKey().startsWith(prefix)) {
				value = property.getValue();
				if (isSubConfig(value)) {
					result.add(property.getKey());
				}
			}
		}
		
		return result;
	}
	
	private static boolean isSubConfig(Object object) {
		return object != null && object instanceof Map;
	}

	private static boolean isProperty(Object object) {
		return object != null
				&& (object instanceof Integer || object instanceof Long
						|| object instanceof String || object instanceof Double);
	}

	/**
	 * Class.newInstance needs an accessible no-arg constructor. Instantiation or access failures,
	 * including those for nested field objects, come back wrapped in IllegalArgumentException.
	 */
	@Override
	public <T> T read(Class<T> type) {
		try {
			T object = type.newInstance();
			load(this, object);
			return object;

		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		
	}

	/**
	 * Walks the class and each superclass up to Object, so inherited annotated fields are filled
	 * too.
	 */
	private static void load(Config config, Object obj)
			throws IllegalArgumentException, IllegalAccessException, InstantiationException {

		Field[] fields;

		for (Class<?> cls = obj.getClass(); cls != null; cls = cls
				.getSuperclass()) {
			fields = cls.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				ConfigValue annotation = field
						.getAnnotation(ConfigValue.class);
				if (annotation != null) {
					field.setAccessible(true);
					Class<?> type =  field.getType();
					String name = annotation.name();
					// Required: a missing or unconvertible value throws from the getter and aborts
					// the whole read.
					if (annotation.required()) {
						if (type == String.class) {
							field.set(obj, config.getAsString(name));
						} else if (type == int.class) {
							field.setInt(obj, config.getAsInt(name));
						} else if (type == long.class) {
							field.setLong(obj, config.getAsLong(name));
						} else if (type == double.class) {
							field.setDouble(obj, config.getAsDouble(name));
						} else if (type == java.lang.Integer.class) {
							field.set(obj, config.getAsInt(name));
						} else if (type == java.lang.Long.class) {
							field.set(obj, config.getAsLong(name));
						} else if (type == java.lang.Double.class) {
							field.set(obj, config.getAsDouble(name));
						} else {
							// Any other field type is treated as a nested object. It is built by
							// its no-arg constructor and filled from the named sub-config, which
							// must exist.
							Object value = field.getType().newInstance();
							load(config.getSubConfig(name), value);
							field.set(obj, value);
						}
					} else {
						// Optional: a scalar-typed field is written only when the key holds a
						// scalar; otherwise it keeps its initial value. A present but unparsable
						// value, such as "abc" for an int, still throws.
						if (type == String.class) {
							if (config.hasProperty(name)) {
								field.set(obj, config.getAsString(name));
							}
						} else if (type == int.class) {
							if (config.hasProperty(name)) {
								field.setInt(obj, config.getAsInt(name));
							}
						} else if (type == long.class) {
							if (config.hasProperty(name)) {
								field.setLong(obj, config.getAsLong(name));
							}
						} else if (type == double.class) {
							if (config.hasProperty(name)) {
								field.setDouble(obj, config.getAsDouble(name));
							}
						} else if (type == java.lang.Integer.class) {
							if (config.hasProperty(name)) {
								field.set(obj, config.getAsInt(name));
							}
						} else if (type == java.lang.Long.class) {
							if (config.hasProperty(name)) {
								field.set(obj, config.getAsLong(name));
							}
						} else if (type == java.lang.Double.class) {
							if (config.hasProperty(name)) {
								field.set(obj, config.getAsDouble(name));
							}
						} else {
							// The object is created and assigned even when the sub-config is
							// absent, so the field then holds a default-constructed object.
							Object value = field.getType().newInstance();
							if(config.hasSubConfig(name)) {
								load(config.getSubConfig(name), value);
							}
							field.set(obj, value);
						}
					}
				}
			}
		}
	}

}
