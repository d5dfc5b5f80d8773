/*
 * Stores and removes service definitions in a ConfigStore. initialize must run first, because
 * every store call goes through the configStore field it sets. The DataspaceManager argument is
 * not kept.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

public class StoreService implements ServiceManagementProvider
{
  private ConfigStore configStore;

  @Override
  public void initialize(ConfigStore cs, DataspaceManager sm)
  {
    // The second argument is ignored.
    this.configStore = cs;
  }

  @Override
  public void createService(String folder, Service service, Map<String, Object> params) throws Exception
  {
    // The params map is not passed on; only the folder and service are stored.
    this.configStore.putService(folder, service);
  }

  @Override
  public void deleteService(String folder, Service service) throws Exception
  {
    // Removal is keyed by folder, service name and service type rather than by the Service object.
    this.configStore.removeService(folder, service.getName(), service.getType());
  }

  @Override
  public void editService(String folder, Service service) throws Exception
  {
  }

  @Override
  public void startService(String folder, Service service) throws Exception
  {
  }

  @Override
  public void stopService(String folder, Service service) throws Exception
  {
  }

  @Override
  public void warmupService(String folder, Service service) throws Exception {}
}
