/*
 * Registers a new EieDaoFtpImpl as an OSGi service under the EieDao interface name when the bundle
 * starts; stopping does nothing.
 */
package com.valbenor.eie_plugin_ftp;

import com.valbenor.dao.EieDao;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class PluginActivator implements BundleActivator {

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		bundleContext.registerService(EieDao.class.getName(), new EieDaoFtpImpl(), null);
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		
	}

}
