package li.rudin.jjst.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class path scripts that a class needs.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface Library {
	/**
	 * Transformer collects these in first-seen order and keeps each entry once.
	 */
	String[] value();
}
