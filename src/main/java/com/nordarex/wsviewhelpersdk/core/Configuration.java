/*
 * Immutable settings object that only its Builder can create: the Builder collects values through
 * chained calls and build() copies them into a new Configuration, so later changes to the Builder
 * don't affect configurations already built.
 */
package com.nordarex.wsviewhelpersdk.core;

/**
 * WsViewHelper的配置，由Builder创建。超时单位为秒。
 */
public class Configuration {

	private String userName;
	private String password;
	private int connectTimeOut;
	private int readTimeOut;
	private boolean autoLogin;

	private Configuration(Builder builder) {
		this.userName = builder.userName;
		this.password = builder.password;
		this.connectTimeOut = builder.connectTimeOut;
		this.readTimeOut = builder.readTimeOut;
		this.autoLogin = builder.autoLogin;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public int getConnectTimeOut() {
		return connectTimeOut;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	/**
	 * 未认证时是否自动登录后重新请求
	 */
	public boolean isAutoLogin() {
		return autoLogin;
	}

	public static class Builder {
		private String userName;
		private String password;
		/**
		 * Defaults are 10-second connect and read timeouts and automatic login; the Builder has
		 * setters only for userName and password, so these defaults always hold.
		 */
		private int connectTimeOut = 10;
		private int readTimeOut = 10;
		private boolean autoLogin = true;

		public Builder userName(String userName) {
			this.userName = userName;
			return this;
		}

		public Builder password(String password) {
			this.password = password;
			return this;
		}

		public Configuration build() {
			return new Configuration(this);
		}
	}
}
