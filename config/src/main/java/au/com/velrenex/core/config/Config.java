/*
 * Interface for reading named settings from a tree: scalar values are converted to String, int,
 * long or double, nested sections are reached as sub-configs, and read fills annotated objects.
 * getAs methods throw IllegalArgumentException when a value is missing or cannot convert, while
 * tryAs methods fall back to a default.
 */
package au.com.velrenex.core.config;

import java.util.Properties;
import java.util.Set;

public interface Config {

	String getName();

	boolean hasProperty(String name);

	boolean hasSubConfig(String name);
	
	String getAsString(String name) throws IllegalArgumentException;

	int getAsInt(String name) throws IllegalArgumentException;

	long getAsLong(String name) throws IllegalArgumentException;

	double getAsDouble(String name) throws IllegalArgumentException;

	String tryAsString(String name, String defaultValue);

	int tryAsInt(String name, int defaultValue);

	long tryAsLong(String name, long defaultValue);

	double tryAsDouble(String name, double defaultValue);

	<T> T read(Class<T> cls);

	Config getSubConfig(String name);

	Properties getAsProperties(String prefix);

	Set<String> getSubConfigNames(String prefix);

}
