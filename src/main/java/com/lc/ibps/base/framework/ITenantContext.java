package com.lc.ibps.base.framework;

/** 租户上下文 */
public interface ITenantContext {

/**	当前租户id */
	String getCurrentTenantId();
}
