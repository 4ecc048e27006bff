/*
 * Turns one answer line into a typed message when its first word names a kind; any other line
 * gives null, which the service reads as a position line.
 */
package de.ralrovio.movemygps;

/**
 * A message line of the hosting server's answer ("UPDATE text", "MSG text" or "CRITICAL text"). Its type goes
 * out as PARAM_STATUS beside the STATUS_* values of MainActivity, so each differs from all of those.
 */
public class ServerMessage {

	public static final int MSG_UPDATE = 400;
	public static final int MSG_SERVER_MSG = 401;
	public static final int MSG_CRITICAL = 402;

	private static final String[] KINDS = { "UPDATE", "MSG", "CRITICAL" };

	public final int type;
	public final String text;

	private ServerMessage(int type, String text) {
		this.type = type;
		this.text = text;
	}

	/** The message that a line holds, or null where the line is none (the position line). */
	public static ServerMessage parse(String line) {
		// The line is split at the first space only, so the text keeps its spaces: "MSG
		// Maintenance at noon" gives type 401 and "Maintenance at noon", and "CRITICAL" alone
		// gives the text "".
		String[] parts = line.trim().split(" ", 2);
		for (int i = 0; i < KINDS.length; i++) {
			// The type is MSG_UPDATE plus the index, so KINDS must stay in the order of the
			// constants.
			if (KINDS[i].equals(parts[0])) return new ServerMessage(MSG_UPDATE + i, parts.length > 1 ? parts[1] : "");
		}
		return null;
	}

}
