/*
 * An IOException subtype with no state of its own, offering the plain and the message constructor.
 */
package de.selvovex.builduserlibs;

import java.io.IOException;

public class FileExistsException extends IOException {
	private static final long serialVersionUID = 3618418220622126759L;

	public FileExistsException() {
		super();
	}

	public FileExistsException(String s) {
		super(s);
	}

}
