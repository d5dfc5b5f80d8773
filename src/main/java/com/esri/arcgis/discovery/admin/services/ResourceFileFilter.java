/*
 * Accepts a file name only when it starts with one table entry and ends with the other; on
 * Windows, validateExtensionInfo uses it to require at least one such file in an extension's
 * Resources folder.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FilenameFilter;

class ResourceFileFilter implements FilenameFilter {
	ResourceFileFilter(ExtensionManager manager){
		this.outer = manager;
	}
	
	public boolean accept(File dir, String name) {
		if (name.startsWith(decodedStrings[0])
				&& name.endsWith(decodedStrings[1])) {
			return true;
		}
		return false;
	}
	  /**
	   * Kept from the constructor but never read by accept.
	   */
	  final ExtensionManager outer;
	  
	  private static final String[] decodedStrings;
	  
	  /**
	   * 解码字符串表
	   */
	  static
	  {
	    String[] encoded = new String[]{"", ""};
	    // Decoded like ExtensionManager's table, but with its own key.
	    char[] key = new char[]{55, 40, 116, 5, 111};
	    decodedStrings = new String[encoded.length];
	    for (int i = 0; i < encoded.length; i++) {
	      char[] chars = encoded[i].toCharArray();
	      for (int j = 0; j < chars.length; j++) {
	        chars[j] = (char) (chars[j] ^ key[j % key.length]);
	      }
	      decodedStrings[i] = new String(chars).intern();
	    }
	  }
}
