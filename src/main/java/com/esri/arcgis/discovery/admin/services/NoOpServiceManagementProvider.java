package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * This NO-OP service management service provider does nothing and should only be used in 
 * cases where this object has no use.  
 */
public class NoOpServiceManagementProvider implements ServiceManagementProvider
{
	@Override
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager)
	{
		// Nothing to do but needed for override
	}

	@Override
	public void createService(String folderName, Service service) throws Exception
	{
		// Nothing to do but needed for override
	}

	@Override
	public void deleteService(FQServiceName serviceName) throws Exception
	{
		// Nothing to do but needed for override
	}
}
