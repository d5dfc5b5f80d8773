package com.esri.arcgis.discovery.admin.system;

/**
 * An event of the site, as listed by SystemManager.getAllEvents() (which the site does not implement).
 */
public class Event
{
}
