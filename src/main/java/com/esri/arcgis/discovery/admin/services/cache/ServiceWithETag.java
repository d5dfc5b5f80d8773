/*
 * Pairs a Service with an etag fixed at construction, and holds a static int array shared by all
 * instances through public accessors.
 */
package com.esri.arcgis.discovery.admin.services.cache;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.Service;

public class ServiceWithETag
{
  private Service service;
  private long etag;
  private static int[] etagCache;

  static
  {
    // Create the shared array on first class load if nothing set it yet.
    if (getEtagCache() == null) {
      // Four slots. A later setEtagCache call can replace this array or set it to null.
      setEtagCache(new int[4]);
    }
  }

  public ServiceWithETag(Service svc, long etag)
  {
    int[] cache = getEtagCache();
    this.service = svc;
    this.etag = etag;
    // This branch runs only if setEtagCache(null) was called after the class loaded.
    if (cache == null) {
      AgsadminLogCode.setLogCodeCache(new String[3]);
    }
  }

  public Service getService() {
    return this.service;
  }

  public long getEtag() {
    return this.etag;
  }

  public static void setEtagCache(int[] etagCache) {
    ServiceWithETag.etagCache = etagCache;
  }

  public static int[] getEtagCache() {
    return etagCache;
  }
}
