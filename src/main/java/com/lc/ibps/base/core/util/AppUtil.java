/*
 * Stores the Spring ApplicationContext in a static field when Spring calls setApplicationContext,
 * so static code can look up beans and environment properties.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有Spring的ApplicationContext，供非Spring管理的代码取得bean和配置
 */
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		AppUtil.context = applicationContext;
	}

	/**
	 * Until Spring has set the context, the field is null and these lookups fail.
	 */
	public static <T> T getBean(Class<T> cls) {
		return context.getBean(cls);
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}
}
