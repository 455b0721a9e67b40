/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (the SQLCipher library cannot be loaded here):
 * the unchecked exception that the stand-in database throws when a statement fails.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

	public SQLException(String message) {
		super(message);
	}
}
