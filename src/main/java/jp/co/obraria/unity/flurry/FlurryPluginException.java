/*
 * Checked exception whose message is only the error class name it is given.
 */
package jp.co.obraria.unity.flurry;

/**
 * An error reported from Unity: its message is the class of the exception that Unity caught.
 */
public class FlurryPluginException extends Exception {
	public FlurryPluginException(String errorClass) {
		super(errorClass);
	}
}
