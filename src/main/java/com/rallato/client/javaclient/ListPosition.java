/*
 * Declares the two constants BEFORE and AFTER, with no other state.
 */
package com.rallato.client.javaclient;

public enum ListPosition {
	BEFORE, AFTER;
}
