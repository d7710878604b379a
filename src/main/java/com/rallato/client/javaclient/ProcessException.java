/*
 * An IOException carrying only a message, thrown for server error replies.
 */
package com.rallato.client.javaclient;

import java.io.IOException;

public class ProcessException extends IOException {
	public ProcessException(String msg) {
		super(msg);
	}
}
