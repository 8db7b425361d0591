/*
 * Holds one static Vector of connections; each construction replaces it.
 */
package services;

import java.util.Vector;

public final class CommManager {

	private static Vector RS232Manager;

	public CommManager() {
		RS232Manager = new Vector();
	}

	public Vector getRS232Vector() {
		return RS232Manager;
	}

}
