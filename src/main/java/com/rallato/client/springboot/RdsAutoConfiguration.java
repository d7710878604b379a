/*
 * Registers an RdsTemplete bean, built from the RdsProperties bound under spring.rds, whenever
 * RdsProperties is on the classpath.
 */
package com.rallato.client.springboot;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(RdsProperties.class)
@EnableConfigurationProperties(RdsProperties.class)
public class RdsAutoConfiguration {

	/**
	 * The bean is skipped if the context already holds a bean named rdsTemplete, so an application
	 * can supply its own; the check goes by name, not by type.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "rdsTemplete")
	public RdsTemplete rdsTemplete(RdsProperties rdsProperties) {
		return new RdsTemplete(rdsProperties);
	}
}
