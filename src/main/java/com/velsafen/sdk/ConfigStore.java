/*
 * Loads a properties file from a directory under external storage into a lazily created singleton
 * and, unless a reset is requested, lets one property set AppConfig's logging flag. The file name
 * and directory come from AesCipher.decrypt.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

final class ConfigStore {

	static ConfigStore instance;
	
	public String fileName = AesCipher.decrypt("");
	public String directory = AesCipher.decrypt("");
	
	public String developerId;
    public String secret;
    public String providerName;
    public String url;
    public String authUrl;
    public String modulus;

	Properties properties;
	
	/**
	 * With resetData true the properties stay empty and AppConfig is left untouched.
	 */
	private ConfigStore(boolean resetData) {
		properties = new Properties();
		
		if (!resetData) {		
			File props = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + directory, fileName);
			if (props.exists()) {
				try (InputStream is = new FileInputStream(props)) {
					properties.load(is);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		
			// The current flag is read first to serve as the default, so a missing file or key
			// leaves the flag unchanged.
			boolean defaultDebugStatus = AppConfig.getInstance(null).loggingEnabled;
			AppConfig.getInstance(null).loggingEnabled = Boolean.parseBoolean(properties.getProperty(AesCipher.decrypt(""), String.valueOf(defaultDebugStatus)));
		}
	}
	
	/**
	 * Only the first call's resetData takes effect, and later calls return the stored instance.
	 */
	public static ConfigStore getInstance(final Context context, boolean resetData) {
		if (instance == null) {
			instance = new ConfigStore(resetData);
		}

		return instance;
	}
		
}
