// Stand-in for the host program: starts Felix, loads the bundle and runs one command on its EieDao service.
package com.valbenor.service;

import com.valbenor.beans.EieNode;
import com.valbenor.dao.EieDao;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class EieHost {

	/** Arguments: BUNDLE_JAR FOLDER_CONF COMMAND PATH [TARGET]. */
	public static void main(String[] args) throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.valbenor.beans;version=1.0,com.valbenor.dao;version=1.0,com.valbenor.service;version=1.0");
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("felix.resolver.parallelism", "1");
		Felix felix = new Felix(config);
		felix.start();
		try {
			BundleContext bundleContext = felix.getBundleContext();
			bundleContext.installBundle(new File(args[0]).toURI().toString()).start();
			EieDao dao = (EieDao) bundleContext.getService(bundleContext.getServiceReference(EieDao.class.getName()));
			Properties context = new Properties();
			FileInputStream conf = new FileInputStream(args[1]);
			context.load(conf);
			conf.close();
			String command = args[2];
			if ("list".equals(command)) {
				EieNode node = dao.get(args[3], context);
				System.out.println((node.isFolder() ? "d " : "- ") + node.getPath() + " " + node.getText());
				if (node.getChildren() != null) {
					for (EieNode child : node.getChildren()) {
						Map attributes = child.getAttributes() != null ? child.getAttributes() : new HashMap();
						System.out.println((child.isFolder() ? "d " : "- ") + child.getPath() + "\t" + child.getText() + "\t" + attributes.get("size") + "\t" + attributes.get("modified") + "\t" + attributes.get("icon"));
					}
				}
			} else if ("get".equals(command)) {
				dao.get(args[3], System.out, context);
				System.out.flush();
			} else if ("save".equals(command)) {
				dao.save(args[3], System.in, context);
			} else if ("copy".equals(command)) {
				dao.copy(args[3], args[4], context);
			} else if ("move".equals(command)) {
				dao.move(args[3], args[4], context);
			} else if ("delete".equals(command)) {
				dao.delete(args[3], context);
			} else if ("mkdir".equals(command)) {
				dao.mkdir(args[3], context);
			} else {
				System.err.println("Unknown command: " + command);
			}
		} finally {
			felix.stop();
			felix.waitForStop(0);
		}
	}

}
