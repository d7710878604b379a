/*
 * Source of connections; Publisher takes one for each poll pass and closes it afterwards.
 */
package com.rallato.client.javaclient;

import java.io.IOException;

public interface RdsClient {
    Connection getConnection() throws IOException;
}
