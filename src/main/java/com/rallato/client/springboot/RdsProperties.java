/*
 * Holds client settings bound from spring.rds.* keys, with nested groups bound from
 * spring.rds.center.* and spring.rds.pool.*. Any key left unset keeps the field default shown
 * here. RdsAutoConfiguration hands the whole object to the RdsTemplete constructor.
 */
package com.rallato.client.springboot;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.rds")
public class RdsProperties {
	// rds服务地址
	private String hosts = "localhost:6200";
	// 安全配置：bit0启用SSL，bit1需要密码
	private int secure = 0;
	private String password = "admin";
	/**
	 * Both nested groups are created up front, so getPool and getCenter return their defaults even
	 * when no pool or center keys are configured.
	 */
	private Pool pool=new Pool();
	private Center center=new Center();

	public String getHosts() {
		return this.hosts;
	}

	public void setHosts(String hosts) {
		this.hosts = hosts;
	}

	public int getSecure() {
		return this.secure;
	}

	public void setSecure(int secure) {
		this.secure = secure;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Pool getPool() {
		return this.pool;
	}

	public void setPool(Pool pool) {
		this.pool = pool;
	}

	public Center getCenter() {
		return this.center;
	}

	public void setCenter(Center center) {
		this.center = center;
	}

	static class Center {
		// rds中心配置
		private String hosts = "";
		private String service="default";
		/**
		 * Center hosts and active both default to empty strings, while service defaults to
		 * "default".
		 */
		private String active = "";

		public String getHosts() {
			return this.hosts;
		}

		public void setHosts(String hosts) {
			this.hosts = hosts;
		}
		
		public String getService() {
		    return this.service;
		}

		public void setService(String service) {
		    this.service = service;
		}

		public String getActive() {
			return this.active;
		}
		
		public void setActive(String active) {
			this.active = active;
		}
	}

	static class Pool {
		/**
		 * With no pool keys set, the values read are core 0 and max 10.
		 */
		private int core = 0;
		private int max = 10;

		public int getCore() {
			return this.core;
		}

		public void setCore(int core) {
			this.core = core;
		}

		public int getMax() {
			return this.max;
		}

		public void setMax(int max) {
			this.max = max;
		}
	}
}
