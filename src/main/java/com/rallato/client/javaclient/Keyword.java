package com.rallato.client.javaclient;

/**
 * Words of the sort command, sent in their name form.
 */
public enum Keyword {
	BY, NOSORT, DESC, ASC, LIMIT, ALPHA, GET, STORE;
}
