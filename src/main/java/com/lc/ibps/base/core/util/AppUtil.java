/*
 * Holds the Spring ApplicationContext in a static field so that static helpers can fetch beans and
 * read properties. Spring must call setApplicationContext before either helper is used.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 应用的Spring上下文：按类型取Bean，从Environment读属性（-Dkey=value 亦可）。
 */
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

/**	按类型获取Bean */
	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}

/**	读取属性，无值时返回默认值 */
	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		// Spring's Environment includes system properties, and these are read on each call. A
		// value set with System.setProperty at runtime therefore takes effect at once. The value
		// is converted to targetType.
		return context.getEnvironment().getProperty(key, targetType, defaultValue);
	}
}
