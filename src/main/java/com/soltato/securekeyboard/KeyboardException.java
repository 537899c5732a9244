/*
 * Checked exception of the keyboard classes; wrapping another exception keeps only its message.
 */
package com.soltato.securekeyboard;

public final class KeyboardException extends Exception {
	public KeyboardException() {
		super();
	}
	
	public KeyboardException(String message) {
		super(message);
	}
	
	public KeyboardException(Exception e) {
		super(e.getMessage());
	}
}
