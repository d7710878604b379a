/*
 * Declares a provider of the IMarkerFactory in use and its class name as a string.
 */
package com.rallato.client.dependencies.org.slf4j.spi;

import com.rallato.client.dependencies.org.slf4j.IMarkerFactory;

public interface MarkerFactoryBinder {
    IMarkerFactory getMarkerFactory();
    String getMarkerFactoryClassStr();
}
