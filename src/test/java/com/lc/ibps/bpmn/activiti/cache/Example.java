/*
 * Command-line demo in which each argument is a BPMN file path to deploy. For each definition in a
 * deployment, it prints the region keys, starts an instance and prints the first task name. It
 * then evicts the definition and prints the keys again. An optional tenant.id system property sets
 * the tenant for the main thread before anything is deployed.
 */
package com.lc.ibps.bpmn.activiti.cache;

import com.lc.ibps.base.framework.TenantContext;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import java.io.File;
import java.io.FileInputStream;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** 示例：部署参数中的BPMN文件，打印缓存键，启动流程，再按定义Id清除缓存。 */
public class Example {

	public static void main(String[] args) throws Exception {
		// try-with-resources closes the Spring context when main ends or throws.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			if (System.getProperty("tenant.id") != null) {
				context.getBean(TenantContext.class).setCurrentTenantId(System.getProperty("tenant.id"));
			}
			ProcessEngine engine = context.getBean(ProcessEngine.class);
			for (String file : args) {
				Deployment deployment = engine.getRepositoryService().createDeployment()
						.addInputStream(new File(file).getName(), new FileInputStream(file)).deploy();
				for (ProcessDefinition def : engine.getRepositoryService().createProcessDefinitionQuery()
						.deploymentId(deployment.getId()).list()) {
					System.out.println("Deployed " + def.getId() + ", keys " + J2CacheUtil.getChannel().keys("ibps.bpm.activiti"));
					// Clears this thread's cached state so that the start below does not rely on
					// it.
					ActDefCache.clearLocal();
					ProcessInstance instance = engine.getRuntimeService().startProcessInstanceById(def.getId());
					// get(0) throws IndexOutOfBoundsException when the instance has no open task,
					// for example a process that ends at once.
					System.out.println("First task: " + engine.getTaskService().createTaskQuery()
							.processInstanceId(instance.getId()).list().get(0).getName());
					ActDefCache.clearByDefId(def.getId());
					System.out.println("After clearByDefId, keys " + J2CacheUtil.getChannel().keys("ibps.bpm.activiti"));
				}
			}
		}
	}
}
