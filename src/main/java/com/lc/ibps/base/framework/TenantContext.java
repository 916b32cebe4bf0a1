/*
 * Keeps a tenant id per thread. Threads that never call setCurrentTenantId read null.
 */
package com.lc.ibps.base.framework;

/** 按线程保存当前租户id */
public class TenantContext implements ITenantContext {

	private final ThreadLocal<String> currentTenantId = new ThreadLocal<String>();

	@Override
	public String getCurrentTenantId() {
		return currentTenantId.get();
	}

/**	设置当前线程的租户id */
	public void setCurrentTenantId(String tenantId) {
		currentTenantId.set(tenantId);
	}
}
