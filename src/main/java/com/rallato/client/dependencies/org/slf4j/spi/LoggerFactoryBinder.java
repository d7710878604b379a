package com.rallato.client.dependencies.org.slf4j.spi;

import com.rallato.client.dependencies.org.slf4j.ILoggerFactory;

public interface LoggerFactoryBinder {

	/**
	 * @return the ILoggerFactory instance in use.
	 */
	ILoggerFactory getLoggerFactory();

	/**
	 * The String form of the actual ILoggerFactory object to be returned
	 * by the {@link #getLoggerFactory()} method.
	 * 
	 */
	String getLoggerFactoryClassStr();
}
