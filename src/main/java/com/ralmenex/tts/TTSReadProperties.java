/*
 * Supplies the TTS credentials for the current environment from an assets properties file through
 * a lazily created singleton. The static block picks the file name from the environment reported
 * by CommonApplication. The first getInstance call builds the instance, which reads that file
 * once. The getters then return appId, appKey and secretKey trimmed, or an empty string when the
 * file or key is absent.
 */
package com.ralmenex.tts;

import com.ralmenex.MainApplication;
import com.zhiyi.cxm.common.CommonApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 按运行环境从assets读取TTS配置
 */
public class TTSReadProperties {

    private static final String TTS_APP_ID_PREP = "";
    private static final String TTS_APP_KEY_PREP = "";
    private static final String TTS_SECRET_KEY_PREP = "";

    private static final String TTS_APP_ID_PORTAL = "";
    private static final String TTS_APP_KEY_PORTAL = "";
    private static final String TTS_SECRET_KEY_PORTAL = "";

    private static final String TTS_APP_ID_TEST = "";
    private static final String TTS_APP_KEY_TEST = "";
    private static final String TTS_SECRET_KEY_TEST = "";

    private static final String TTS_APP_ID_DEV = "";
    private static final String TTS_APP_KEY_DEV = "";
    private static final String TTS_SECRET_KEY_DEV = "";

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile TTSReadProperties ourInstance;
    /**
     * Stays empty when the environment matches none of dev, test, prep or portal.
     */
    static String propertiesName ="";
    Properties properties;
    static{
        // Runs once at class load, so an environment change afterwards does not switch files.
        if("dev".equals(CommonApplication.getInstance().getEnv())) {
            propertiesName = "tts_dev.properties";
        }else if("test".equals(CommonApplication.getInstance().getEnv())) {
            propertiesName = "tts_test.properties";
        }else if("prep".equals(CommonApplication.getInstance().getEnv())){
            propertiesName = "tts_prep.properties";
        }else if("portal".equals(CommonApplication.getInstance().getEnv())){
            propertiesName = "tts_portal.properties";
        }
    }
    private TTSReadProperties(){
        load();
    }
    /**
     * 在使用此类之前，调用此方法
     */
    public static TTSReadProperties getInstance() {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // racing threads from each constructing one.
        if (null == ourInstance) {
            synchronized (TTSReadProperties.class) {
                if (null == ourInstance) {
                    ourInstance = new TTSReadProperties();
                }
            }
        }
        return ourInstance;
    }

    private void load() {
        try (InputStream input = MainApplication.getInstance().getAssets().open(propertiesName)) {
            properties = new Properties();
            properties.load(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取appId
     */
    public String getAppId(){
        return getProperty("appId");
    }

    /**
     * 获取appKey
     */
    public String getAppKey(){
        return getProperty("appKey");
    }

    /**
     * 获取secretKey
     */
    public String getSecretKey(){
        return getProperty("secretKey");
    }

    /**
     * Never returns null. For example, a stored value of "123  " comes back as "123", and a
     * missing key comes back as "".
     */
    private String getProperty(String key) {
        if(properties == null) {
            return "";
        }
        String value = properties.getProperty(key);
        if(value == null) {
            return "";
        }
        return value.trim();
    }

}
