package li.rudin.jjst.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A class that exists in JavaScript as value, or as its Java name; it is not translated.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface Native {
	/**
	 * Left empty, the class goes by its Java name in the script.
	 */
	String value() default "";
}
