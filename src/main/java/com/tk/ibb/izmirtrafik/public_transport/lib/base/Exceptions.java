package com.tk.ibb.izmirtrafik.public_transport.lib.base;

/**
 * Common exceptions.
 */
public class Exceptions {

	/**
	 * Thrown where a case is not handled (an unknown id, type or option).
	 */
	public static class NotImplementedException extends RuntimeException {
	}
}
