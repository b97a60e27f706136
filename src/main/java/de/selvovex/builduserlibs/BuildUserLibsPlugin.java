package de.selvovex.builduserlibs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Plugin;

/**
 * The activator of the plug-in; it also serves the plug-in's resource bundle.
 */
public class BuildUserLibsPlugin extends Plugin {

	private static ResourceBundle m_resourceBundle;

	/**
	 * Returns the string of the plug-in's resource bundle for the key, or null when the key or the
	 * bundle is missing.
	 */
	public static String getResourceString(String key) {
		try {
			// Loaded on first use. When the bundle cannot be found the field stays null, so every
			// later call tries the load again and returns null.
			if (m_resourceBundle == null) {
				m_resourceBundle = ResourceBundle.getBundle("de.selvovex.builduserlibs.BuildUserLibsPluginResources");
			}
			return m_resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
