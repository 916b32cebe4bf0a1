/*
 * Integration tests that start a Spring context with an Activiti engine, deploy a BPMN file and
 * check how ActDefCache keeps process definitions in the J2Cache region and in per-thread state.
 * Caching is turned on or off through system properties. The reset method clears these, together
 * with thread-local state and the region, around every test so that tests do not affect one
 * another. Keys take the form prefix.ActDef.definitionId, where the prefix is the tenant id when
 * tenancy is on.
 */
package com.lc.ibps.bpmn.activiti.cache;

import static org.junit.Assert.*;

import com.lc.ibps.base.framework.TenantContext;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.util.concurrent.atomic.AtomicReference;

import net.oschina.j2cache.CacheChannel;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ActDefCacheTest {

	private static final String REGION = "ibps.bpm.activiti";
	/**
	 * These are the switches the tests set; SWITCHES[2] is the per-class switch named after
	 * ActDefCache.
	 */
	private static final String[] SWITCHES = {"j2cache.enabled", "cache.default.enabled",
			"cache." + ActDefCache.class.getName() + ".enabled", "db.tenant.enabled"};
	private static ClassPathXmlApplicationContext context;
	private static ProcessEngine engine;
	private static ActDefCache cache;
	private static CacheChannel channel;

	@BeforeClass
	public static void start() {
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		engine = context.getBean(ProcessEngine.class);
		cache = context.getBean(ActDefCache.class);
		channel = J2CacheUtil.getChannel();
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/**
	 * Runs both before and after each test, so a failing test cannot leave switches, thread-local
	 * definitions or region entries behind.
	 */
	@Before
	@After
	public void reset() {
		for (String key : SWITCHES) {
			System.clearProperty(key);
		}
		ActDefCache.clearLocal();
		channel.clear(REGION);
	}

	private ProcessDefinition deployDefinition() {
		// The tests expect each deployment to put its new definition into the cache.
		Deployment deployment = engine.getRepositoryService().createDeployment().addClasspathResource("userTask.bpmn20.xml").deploy();
		return engine.getRepositoryService().createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
	}

	private String deploy() {
		return deployDefinition().getId();
	}

	/**
	 * Finding the Approve task shows that the engine can still resolve the definition, whatever
	 * the cache holds.
	 */
	private void assertStarts(String id) {
		String instanceId = engine.getRuntimeService().startProcessInstanceById(id).getId();
		assertEquals("Approve", engine.getTaskService().createTaskQuery().processInstanceId(instanceId).singleResult().getName());
	}

	@Test
	public void cachingOnStoresInChannelAndReturnsOneCopyPerThread() {
		String id = deploy();
		// Caching is on by default, so the deployment alone should have written the entity to the
		// channel.
		Object cached = channel.get(REGION, "-999.ActDef." + id).getValue();
		assertTrue(cached instanceof ProcessDefinitionEntity);
		// Dropping the thread-local copy forces the next get to read the channel, which returns a
		// separate copy rather than the stored object.
		ActDefCache.clearLocal();
		ProcessDefinitionEntity copy = cache.get(id);
		assertEquals(id, copy.getId());
		assertNotSame(cached, copy);
		// A second get on the same thread returns that same copy.
		assertSame(copy, cache.get(id));
		assertStarts(id);
	}

	@Test
	public void cachingOffKeepsDefinitionsInThreadOnly() {
		// Each pass turns off one switch while the default stays on, which shows that any one of
		// the three keeps the channel empty.
		for (String off : new String[] {"cache.default.enabled", SWITCHES[2], "j2cache.enabled"}) {
			reset();
			System.setProperty("cache.default.enabled", "true");
			System.setProperty(off, "false");
			String id = deploy();
			assertTrue(off, channel.keys(REGION).isEmpty());
			ProcessDefinitionEntity added = new ProcessDefinitionEntity();
			added.setId("added:1:1");
			cache.add(added.getId(), added);
			assertSame(added, cache.get("added:1:1"));
			ActDefCache.clearLocal();
			// Once thread-local state is cleared, the definition is gone, because it was never
			// written to the channel.
			assertNull(cache.get(id));
			assertStarts(id);
			assertTrue(channel.keys(REGION).isEmpty());
		}
	}

	@Test
	public void perClassSwitchOverridesDefault() {
		System.setProperty("cache.default.enabled", "false");
		// The per-class switch set to true wins over a default set to false.
		System.setProperty(SWITCHES[2], "true");
		String id = deploy();
		assertTrue(channel.exists(REGION, "-999.ActDef." + id));
	}

	@Test
	public void threadIdIgnoresBlankAndIsInherited() throws Exception {
		ActDefCache.setId("a");
		// Blank and null ids are ignored, so the id stays "a".
		ActDefCache.setId(" ");
		ActDefCache.setId(null);
		assertEquals("a", ActDefCache.getId());
		AtomicReference<String> seen = new AtomicReference<String>();
		// A thread started afterwards is expected to see the parent's id.
		Thread child = new Thread(() -> seen.set(ActDefCache.getId()));
		child.start();
		child.join();
		assertEquals("a", seen.get());
	}

	@Test
	public void clearLocalDropsIdAndDefinitions() {
		System.setProperty("cache.default.enabled", "false");
		String id = deploy();
		ActDefCache.setId("a");
		assertNotNull(cache.get(id));
		ActDefCache.clearLocal();
		assertNull(ActDefCache.getId());
		assertNull(cache.get(id));
	}

	@Test
	public void evictionRemovesChannelEntries() {
		String id = deploy();
		ActDefCache.clearLocal();
		assertNotNull(cache.get(id));
		// Evicting by id must remove both the channel entry and the thread-local copy.
		ActDefCache.clearByDefId(id);
		assertFalse(channel.exists(REGION, "-999.ActDef." + id));
		assertNull(cache.get(id));

		ProcessDefinition deleted = deployDefinition();
		// Deleting a deployment is also expected to evict its definition from the channel.
		engine.getRepositoryService().deleteDeployment(deleted.getDeploymentId());
		assertFalse(channel.exists(REGION, "-999.ActDef." + deleted.getId()));

		deploy();
		// clear empties the whole region.
		cache.clear();
		assertTrue(channel.keys(REGION).isEmpty());
	}

	@Test
	public void wrongObjectInChannelIsAMissAndEngineReloads() {
		String id = deploy();
		// A value of the wrong type under the key must read as a miss. Starting a process then
		// reloads the entity and writes it back.
		channel.set(REGION, "-999.ActDef." + id, "not a definition");
		ActDefCache.clearLocal();
		assertNull(cache.get(id));
		assertStarts(id);
		assertTrue(channel.get(REGION, "-999.ActDef." + id).getValue() instanceof ProcessDefinitionEntity);
	}

	@Test
	public void tenantScopesKeys() {
		// With tenancy on, the tenant id prefixes the key, so tenant t2 misses an entry that t1
		// wrote.
		System.setProperty("db.tenant.enabled", "true");
		TenantContext tenant = context.getBean(TenantContext.class);
		tenant.setCurrentTenantId("t1");
		String id = deploy();
		assertTrue(channel.exists(REGION, "t1.ActDef." + id));
		ActDefCache.clearLocal();
		tenant.setCurrentTenantId("t2");
		assertNull(cache.get(id));
		tenant.setCurrentTenantId("t1");
		assertNotNull(cache.get(id));
	}
}
