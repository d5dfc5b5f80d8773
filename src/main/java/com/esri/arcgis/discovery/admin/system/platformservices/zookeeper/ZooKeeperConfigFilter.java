/*
 * A file-name filter that accepts a name only when it starts with a fixed prefix, which the static
 * initializer builds once when the class loads and every accept call then reads.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import java.io.File;
import java.io.FilenameFilter;

class ZooKeeperConfigFilter
  implements FilenameFilter
{
  final ZooKeeperConfig config;
  private static final String prefix;
  
  ZooKeeperConfigFilter(ZooKeeperConfig config)
  {
    this.config = config;
  }
  
  public boolean accept(File dir, String name)
  {
    boolean result = false;
    // The match is case-sensitive and checks only the start of the name, so a name equal to the
    // prefix is accepted too.
    if (name.startsWith(prefix)) {
      result = true;
    }
    return result;
  }
  
  // The prefix is stored XOR-masked with a five-character rotating key
  static
  {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      char c;
      switch (i % 5)
      {
        case 0: 
          c = 'l';
          break;
        case 1: 
          c = '\t';
          break;
        case 2: 
          c = 'F';
          break;
        case 3: 
          c = 'G';
          break;
        default: 
          c = 'X';
      }
      // Each character is XORed with the key character for its index mod 5, so index 7 uses key
      // slot 2.
      chars[i] = ((char)(chars[i] ^ c));
    }
    prefix = new String(chars).intern();
  }
}
