package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

/**
 * The ZooKeeper configuration whose files ZooKeeperConfigFilter picks out of a directory.
 */
public class ZooKeeperConfig
{
}
