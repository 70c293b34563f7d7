package z9.obfuscation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose names must stay as written, for the reason given.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface NoObfuscate {
	// Required, with no default. CLASS retention keeps it in class files, but reflection cannot
	// see it at run time.
	NoObfuscateReason reason();
}
