/*
 * Caches Activiti process definition entities in two tiers: a shared J2Cache region
 * "ibps.bpm.activiti", keyed by tenant id plus definition id, and a per-thread map held in an
 * inheritable ThreadLocal. Whether the shared tier is used is decided again on every call from
 * J2Cache state and configuration properties. When the shared tier holds an entry, get copies it
 * once per thread, keeps the copy in the thread map and returns that copy. When the shared tier is
 * off or misses, only the thread map is consulted. Static helpers reach the registered instance
 * through AppUtil to clear per-thread state or evict one definition.
 */
package com.lc.ibps.bpmn.activiti.cache;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.CacheObject;

import org.activiti.engine.impl.persistence.deploy.DeploymentCache;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActDefCache implements DeploymentCache<ProcessDefinitionEntity> {

	/**
	 * Filled lazily by getCache on first use.
	 */
	private CacheChannel cache;
	/**
	 * Static, so every instance shares it; a child thread created while a map is set starts with
	 * the same map reference.
	 */
	private static final ThreadLocal<Map<String, Object>> threadCache = new InheritableThreadLocal<Map<String, Object>>();
	private static final Logger LOGGER = LoggerFactory.getLogger(ActDefCache.class);

	private CacheChannel getCache() {
		if(null == cache) {
			cache = J2CacheUtil.getChannel();
		}
		return cache;
	}

	/**
	 * 是否开启cache，默认读取cache.default.enabled的值，如果cache.{this.getClass().getName()}.enabled有值，则以此值为准。
	 * @return
	 */
	private boolean isCacheOpenning() {
		// Stays false when J2Cache is not caching, so no property is read in that case.
		boolean isCacheOpenning = false;
		if(J2CacheUtil.isCaching()) {
			String defaultPropertyKey = "cache.default.enabled";
			boolean isCacheOpenningDefault = AppUtil.getProperty(defaultPropertyKey, Boolean.class, true);
			// For this class the key is
			// "cache.com.lc.ibps.bpmn.activiti.cache.ActDefCache.enabled"; when it is unset, the
			// value of cache.default.enabled applies, and that defaults to true.
			String propertyKey = "cache." + this.getClass().getName() + ".enabled";
			isCacheOpenning = AppUtil.getProperty(propertyKey, Boolean.class, isCacheOpenningDefault);
			LOGGER.debug("<==Cache Object==> key {} is open {}.", propertyKey, isCacheOpenning);
		}
		return isCacheOpenning;
	}


	private String cacheId(String id) {
		// For example, with tenancy off and id "p:1:5", the key is "-999.ActDef.p:1:5".
		return getCurrentTenantId() + ".ActDef." + id;
	}

	/**
	 * 当前租户id。
	 * @return
	 */
	private String getCurrentTenantId() {
		boolean tenantEnabled = AppUtil.getProperty("db.tenant.enabled", Boolean.class, false);
		if (tenantEnabled) {
			ITenantContext tenantContext = AppUtil.getBean(ITenantContext.class);
			return tenantContext.getCurrentTenantId();
		} else {
			// Used as the tenant part of every key when db.tenant.enabled is false or absent.
			return "-999";
		}
	}

	/**
	 * 获取当前线程下缓存的Map对象.
	 * 
	 * @return
	 */
	private static Map<String, Object> getThreadCache() {
		// 线程缓存
		if (threadCache.get() == null) {
			// ConcurrentHashMap accepts no null keys or values.
			threadCache.set(new ConcurrentHashMap<String, Object>());
		}
		return threadCache.get();
	}

/**	获取线程缓存中的 {@link ProcessDefinitionEntity} Map*/
	@SuppressWarnings("unchecked")
	private static Map<String, ProcessDefinitionEntity> getProcessDefinitionEntityMap() {
		// 线程缓存
		return (Map<String, ProcessDefinitionEntity>) getThreadCache().get(Keys.CONTEXT_ACT_DEFINITION);
	}

/**	获取线程缓存中的ID */
	public static String getId() {
		return (String) getThreadCache().get(Keys.CONTEXT_ID);
	}

/**	设置线程缓存中的ID，空值忽略 */
	public static void setId(String id) {
		// Blank ids are skipped so that a stored ID is not replaced.
		if(StringUtil.isBlank(id)) {return;}
		getThreadCache().put(Keys.CONTEXT_ID, id);
	}

	/**
	 * 清除线程缓存。
	 */
	public static void clearLocal() {
		// The instance only gives access to the static thread state, so only the calling thread's
		// state is removed.
		ActDefCache cache = AppUtil.getBean(ActDefCache.class);

		cache.clearProcessCache();
	}

	/**
	 * 根据定义Id删除缓存。
	 * @param actDefId
	 *           流程定义Id。
	 */
	public static void clearByDefId(String actDefId) {
		ActDefCache cache = AppUtil.getBean(ActDefCache.class);
		cache.clearProcessDefinitionEntity(actDefId);
		
		// After the single definition is removed, the whole thread map is dropped as well,
		// including the ID set by setId.
		cache.clearProcessCache();
	}
	
	/** 根据定义Id清除缓存 */
	private void clearProcessDefinitionEntity(String defId) {
		this.remove(defId);

		Map<String, ProcessDefinitionEntity> processDefinitionEntityMap = getProcessDefinitionEntityMap();
		if (processDefinitionEntityMap != null && null != defId) {
			processDefinitionEntityMap.remove(defId);
		}
	}

	/** 清除线程缓存 */
	private void clearProcessCache() {
		// Drops the calling thread's entire map, both the definition map and CONTEXT_ID.
		threadCache.remove();
	}
	
	/** 设置Thread中缓存 */
	private void setThreadLocalDef(ProcessDefinitionEntity processEnt) {

		// Thread缓存中读取
		Map<String, ProcessDefinitionEntity> processDefinitionEntityMap = getProcessDefinitionEntityMap();

		// The first definition stored in this thread creates the inner map and registers it under
		// CONTEXT_ACT_DEFINITION.
		if (processDefinitionEntityMap == null) {
			processDefinitionEntityMap = new ConcurrentHashMap<String, ProcessDefinitionEntity>();
			processDefinitionEntityMap.put(processEnt.getId(), processEnt);
			getThreadCache().put(Keys.CONTEXT_ACT_DEFINITION, processDefinitionEntityMap);
		} else {
			processDefinitionEntityMap.put(processEnt.getId(), processEnt);
		}

	}
	
	/** 获取Thread中缓存 */
	private ProcessDefinitionEntity getThreadLocalDef(String processDefinitionId) {

		// Thread缓存中读取
		Map<String, ProcessDefinitionEntity> processDefinitionEntityMap = getProcessDefinitionEntityMap();

		if (processDefinitionEntityMap == null) {
			return null;
		}
		if(!processDefinitionEntityMap.containsKey(processDefinitionId)) {return null;}
		
		return  processDefinitionEntityMap.get(processDefinitionId);
	}

	@Override
	public ProcessDefinitionEntity get(String id) {
		ProcessDefinitionEntity ent = null;
		// The shared tier is read only when it is enabled and the key exists; otherwise only the
		// thread map is checked.
		if(isCacheOpenning() && getCache().exists("ibps.bpm.activiti", cacheId(id))) {
			try{
				CacheObject cacheObject = getCache().get("ibps.bpm.activiti", cacheId(id), true);
				ent = (ProcessDefinitionEntity)cacheObject.getValue();
				if(LOGGER.isDebugEnabled()) LOGGER.debug("Cache[{}] Serialization successed!", id);
			}catch(Exception e){
				//忽略
				if(LOGGER.isWarnEnabled()) LOGGER.warn("Cache[{}] Serialization failure:{}", id, e.getMessage());
				// Any failure while reading or casting the cached value returns null instead of
				// propagating.
				return null;
			}
		} else {// 缓存中无数据
			ProcessDefinitionEntity processDefinitionEntity = getThreadLocalDef(id);
			if(processDefinitionEntity != null) {
				return processDefinitionEntity;
			}
		}

		if (ent == null) {
			return null;
		}
		
		// 克隆一份对象，以防被更新
		ProcessDefinitionEntity cloneEnt = BeanUtils.copy(ent);
		ProcessDefinitionEntity processDefinitionEntity = getThreadLocalDef(id);
		// A copy already in the thread map wins over the fresh one, so one thread keeps seeing a
		// single instance.
		if(processDefinitionEntity == null) {
			setThreadLocalDef(cloneEnt);
		}
		
		return getThreadLocalDef(id);
	}

	@Override
	public void add(String id, ProcessDefinitionEntity object) {
		if(isCacheOpenning()) {
			// With the shared tier on, only the shared entry is written; the thread map gets its
			// copy on the next get.
			getCache().set("ibps.bpm.activiti", cacheId(id), object);
		}else{
			setThreadLocalDef(object);
		}
	}

	public void remove(String id) {
		if(isCacheOpenning()) {
			// The thread-map entry below is removed whether or not the shared tier is on.
			getCache().evict("ibps.bpm.activiti", cacheId(id));
		}
		Map<String, ProcessDefinitionEntity> processDefinitionEntityMap = getProcessDefinitionEntityMap();
		if (processDefinitionEntityMap != null && null != id) {
			processDefinitionEntityMap.remove(id);
		}
	}

	public void clear() {
		if(isCacheOpenning()) {
			getCache().clear("ibps.bpm.activiti");
			// Keeps CONTEXT_ID, whereas the else branch drops all thread state.
			getThreadCache().remove(Keys.CONTEXT_ACT_DEFINITION);
		}else{
			clearProcessCache();
		}
	}

	/**
	 * Names the entries stored in each thread's map.
	 */
	public static class Keys {
		/** 用于缓存 {@link ProcessDefinitionEntity} 的Key*/
		public static final String CONTEXT_ACT_DEFINITION = "context.act.definition";
		/**	线程缓存中ID的Key */
		public static final String CONTEXT_ID = "context.id";
	} 
 
}
