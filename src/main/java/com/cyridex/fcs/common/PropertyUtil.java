package com.cyridex.fcs.common;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * init must run before any getter. The path is relative to the working directory, and a failed
 * load throws, so the server does not start without its settings.
 */
public class PropertyUtil {

	private static Properties p = new Properties();
	/**
	 * 初始化，加载属性文件
	 */
	public static void init() {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream("properties/fcs.properties"));
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot load properties/fcs.properties", e);
		} finally{
			try {
				if(in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	public static String getProperty(String key){
		return p.getProperty(key);
	}
	
	/**
	 * Missing or empty gives 0. Non-numeric text throws NumberFormatException.
	 */
	public static int getPropertyAsInt(String key){
		if((getProperty(key)==null) || "".equals(getProperty(key))){
			return 0;	
		}
		else{
			return Integer.parseInt(getProperty(key));
		}
	}
	
	public static Boolean getPropertyAsBoolean (String key ){
		return Boolean.parseBoolean(getProperty(key));
	}
}
