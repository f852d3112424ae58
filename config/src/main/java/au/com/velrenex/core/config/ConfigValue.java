/*
 * Runtime field annotation read by Config.read: name is the key to load, and required fields throw
 * when that key is missing.
 */
package au.com.velrenex.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface ConfigValue {
	public String name();
	public boolean required() default true;
}
