/*
 * SDK-wide settings kept in native state, which the native ctor creates at construction. Setters
 * fill in the app key and secret, service URLs, local paths, an HTTP proxy with its login, and SSL
 * verification options. The finished object is passed to HciSdk.init.
 */
package com.velvalia.sdk;

import hci.sys;

public final class HciSdkConfig extends HciConfig {
	static {
		sys.load(HciSdkConfig.class);
	}

	public HciSdkConfig() {
		ctor();
	}
	
	private native void ctor();
	
	@Override
	public native String toString();

	public native void setAppkey(String appkey);

	public native void setSecret(String secret);

	public native void setCustomAccessToken(boolean enabled);
	
	public native void setSysUrl(String url);

	public native void setCapUrl(String url);
	
	public native void setLocalAuthPath(String local_auth_path);

	public native void setDataPath(String data_path);
	
	public native void setHttpProxy(String httpProxy);

	public native void setProxyUsername(String proxyUsername);

	public native void setProxyPassword(String proxyPassword);
	
	public native void setCaBundle(String caBundle);

	public native void setVerifySSL(boolean verifySSL);
}
