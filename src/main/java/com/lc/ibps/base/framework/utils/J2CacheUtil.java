/*
 * Gives access to the shared J2Cache channel and to the global caching switch. The switch is read
 * through AppUtil, so the Spring context must be set first.
 */
package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.core.util.AppUtil;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.J2Cache;

public class J2CacheUtil {

/**	J2Cache的通道，由 /j2cache.properties 配置 */
	public static CacheChannel getChannel() {
		return J2Cache.getChannel();
	}

/**	全局缓存开关 j2cache.enabled，默认开启 */
	public static boolean isCaching() {
		return AppUtil.getProperty("j2cache.enabled", Boolean.class, true);
	}
}
