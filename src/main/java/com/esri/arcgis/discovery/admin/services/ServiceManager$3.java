package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose name contains the suffix after its first character.
 */
final class ServiceManager$3
implements 
  FileFilter {
  
  private static final String fileNameSuffix="";
  
  @Override
  public boolean accept(File file) {
    
    if (file.getName().lastIndexOf(fileNameSuffix)>0) {
      return true;
    }
    return false;
  }
}
