package li.rudin.jjst.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Options for one aggregation run. By default there are no comments and no compression, the
 * library is included and the global context is used.
 */
public class AggregationConfig {

	private Class<?> mainClass;

	/**
	 * Keys are exposed names and values are classes, so exposing two classes under one name keeps
	 * only the last.
	 */
	private Map<String, Class<?>> exposureMap = new HashMap<String, Class<?>>();

	/**
	 * enables comments in the generated script
	 */
	private boolean enableComments = false;

	/**
	 * reduces size
	 */
	private boolean compress = false;

	/**
	 * includes the base-library
	 */
	private boolean includeLibrary = true;

	/**
	 * uses a private context object instead of the global one
	 */
	private boolean autonomous = false;

	/**
	 * exposes the given class under the given name
	 */
	public void expose( Class<?> type, String name ) {
		getExposureMap().put(name, type );
	}

	public Class<?> getMainClass() {
		return mainClass;
	}

	public void setMainClass( Class<?> mainClass ) {
		this.mainClass = mainClass;
	}

	public boolean isEnableComments() {
		return enableComments;
	}

	public void setEnableComments( boolean enableComments ) {
		this.enableComments = enableComments;
	}

	public boolean isCompress() {
		return compress;
	}

	public void setCompress( boolean compress ) {
		this.compress = compress;
	}

	public boolean isIncludeLibrary() {
		return includeLibrary;
	}

	public void setIncludeLibrary( boolean includeLibrary ) {
		this.includeLibrary = includeLibrary;
	}

	/**
	 * @return the autonomous
	 */
	public boolean isAutonomous() {
		return autonomous;
	}

	/**
	 * @param autonomous the autonomous to set
	 */
	public void setAutonomous( boolean autonomous ) {
		this.autonomous = autonomous;
	}

	public Map<String, Class<?>> getExposureMap() {
		return exposureMap;
	}

	/**
	 * The map is not copied: later expose calls write into the map passed here.
	 */
	public void setExposureMap( Map<String, Class<?>> exposureMap ) {
		this.exposureMap = exposureMap;
	}

}
