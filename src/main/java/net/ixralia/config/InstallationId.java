package net.ixralia.config;

/**
 * The id of this installation, from the system property "installation.id".
 */
public final class InstallationId {
	public static String getIdentifier() {
		return System.getProperty("installation.id");
	}
}
