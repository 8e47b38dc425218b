/*
 * Holds the native version code and name, the channel and the environment name as plain settable
 * fields. Nothing is checked or derived here; unset values are 0 for versionCode and null for the
 * strings.
 */
package com.ralmenex.entity;

public class NativeVersion {

    private int versionCode;
    private String versionName;
    private String channel;
    private String envName;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }
}
