package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This models the service item information for a service. The properties are
 * held as a JSON object; optional thumbnail data and its image format are kept
 * alongside.
 */
public class ServiceItemInfo 
{
  public static int flagCounter = 0;
  public static final String SERVICE_ITEM_INFO = "serviceItemInfo";
  public static final String UPLOAD_THUMBNAIL = "Upload Thumbnail";
  public static final String ESRI_ITEMINFO_DIR = "esriinfo";
  public static final String ESRI_ITEMINFO_FILE = "iteminfo.json";
  public static final String ESRI_UPLOADS_LIST = "iteminfouploadslist.dat";
  public static final String FOLDER = "folder";
  public static final String FILE = "file";
  public static final String TYPEKEYWORDS = "typekeywords";
  public static final String TAGS = "tags";
  public static final String TYPEKEYWORD = "typekeyword";
  public static final String THUMBNAIL = "thumbnail";
  public static final String THUMBNAIL_FILE = "thumbnail";
  public static final String TITLE = "title";
  public static final String DESCRIPTION = "description";
  public static final String SUMMARY = "summary";
  public static final String ACCESSINFORMATION = "accessinformation";
  public static final String LICENSEINFO = "licenseinfo";
  public static final String NAME = "Name";
    public static final String TYPE = "Type";
    public static final String TYPEINFO = "TypeInfo";
    public static final String SNIPPET = "Snippet";		
    public static final String CATALOG_PATH = "CatalogPath";
    public static final String GUID = "GUID";
    public static final String URL = "Url";
    public static final String DATELASTMODIFIEDTIME = "DataLastModifiedTime";
    public static final String EXTENT = "Extent";
    public static final String SPATIALREFERENCE = "SpatialReference";
    public static final String THUMBNAILINFO = "ThumbnailInfo";
    public static final String DOCUMENTATIONINFO = "DocumentationInfo";
    public static final String MINSCALE = "MinScale";
    public static final String MAXSCALE = "MaxScale";  public static final String DEFAULT_JSON = "{\"description\":"
      + " \"\", \"summary\":\"\", \"tags\": [\"\"],"+
  "\"accessinformation\": \"\"}";
  private static final String[] extentLabels = new String[] { "", "", "", "" };
  
  private JSONObject infoJson;
  private transient Object             thumbnailData;
  private String            thumbnailFormat;
  
  /**
   * Ctor.
   */
  public ServiceItemInfo() {
    
  }
  /**
   * A JSON content-based ctor for specified JSON content.
   * 
   * @param content
   */
  public ServiceItemInfo(

				  
		  final String content) {
    
    Args.checkForNull(content);
    
    if (content==null||content.length()==0) {
      this.infoJson = new JSONObject(DEFAULT_JSON);
      if(ServiceItemInfo.flagCounter == 0)
      {
    	  return;
      }
    }
    this.infoJson = new JSONObject(content);
  }
  
  /**
   * Ctor based on a JSONObject.
   * 
   * @param jsonObj
   */
  public ServiceItemInfo(
    final JSONObject jsonObj) {
    Args.checkForNull(jsonObj);
    
    this.infoJson = jsonObj;
  }
  
  /**
   * Returns this object as a JSONObject.
   * 
   * @return
   */
  public JSONObject toJSON() {
    return this.infoJson;
  }
  
  /**
   * Returns the thumbnail data for this item; byte data is returned as a stream.
   * 
   * @return
   */
  public Object getThumbNailData() {
    
    if (this.thumbnailData instanceof byte[]) {
      return (new ByteArrayInputStream((byte[])this.thumbnailData));
    }
    return this.thumbnailData;
  }
  
  /**
   * Sets the thumbnail data for this item.
   * 
   * @param thumbNailData
   */
  public void setThumbnailData(final Object thumbNailData) {
    // streams are read into a byte array so the data can be handed out more than once
    if ((thumbNailData!=null)&&(thumbNailData instanceof InputStream)) {
      try {
       this.thumbnailData = StreamUtil.readBytesFromStream((InputStream)thumbNailData);
      } catch (final Exception e) {
        throw new RuntimeException(e);
      }
    } else {
      this.thumbnailData = thumbNailData;
    }
  }
  
  /**
   * Retrieves the thumbnail file name
   * 
   * @return the filename
   */
  public String getThumbnailFilename() {
    String s = null;
    
    if(this.infoJson!=null)
    {s = this.infoJson.optString(THUMBNAIL);}
    return s;
  }

  /**
   * Sets the thumbnail filename
   * 
   * @param filename - The name of the file
   */
  public void setThumbnailFilename(final String filename) {
    if(this.infoJson!=null)
    {this.infoJson.put(THUMBNAIL, filename);}
  }
  
  /**
   * Returns the thumbnail format for this item.
   * 
   * @return
   */
  public String getThumbNailImageFormat() {
    return this.thumbnailFormat;
  }
  
  /**
   * Sets thumbnail format for a given item.
   * 
   * @param thumbNailImageFormat
   */
  public void setThumbNailImageFormat(final String thumbNailImageFormat) {
    this.thumbnailFormat = thumbNailImageFormat;
  }
  
  /**
   * This method returns a string map representing the properties of this 
   * object.
   * 
   * @param srvcItemInfo
   * @return
   */
  public static Map<String, String> toMap(final ServiceItemInfo srvcItemInfo) {
    
    Args.checkForNull(srvcItemInfo);
    
    final JSONObject obj = srvcItemInfo.toJSON();
    final Map<String,String> map = new LinkedHashMap<String,String>();
    String value;
    for (Iterator<?> i = obj.keys(); i.hasNext();) {
      final String name = i.next().toString();
      if (name.equalsIgnoreCase(TYPEKEYWORDS)||
          name.equalsIgnoreCase(TAGS)) {
        // tags and typekeywords
        if (obj.optJSONArray(name)!=null) {
          value = JSONUtil.formatArray(obj.optJSONArray(name), ",");
        } else {
          value = obj.getString(name);
        }
      } else 
      if (name.equalsIgnoreCase(ServiceItemInfo.EXTENT)) {
        // extent
        try {
          value = formatExtent(obj.optJSONArray(name));
        } catch (Exception e) {
          value = obj.getString(name);
        }
      } else 
      {
        // all other...
        value = obj.getString(name);
      }
      map.put(name,value);        
    }
    return map;
  }
  
  private static String formatExtent(JSONArray array) {
    String extent = "";
    if (array != null) {
      JSONArray point = array.getJSONArray(0);
      extent+=extentLabels[3]+point.getDouble(0)+",";
      extent+=extentLabels[0]+point.getDouble(1)+",";
      point = array.getJSONArray(1);
      extent+=extentLabels[2]+point.getDouble(0)+",";
      extent+=extentLabels[1]+point.getDouble(1);      
    }
    return extent;
  }
  
  /**
   * This method will merge the specified flat map contents into the serialized
   * ServiceItemInfo.
   * 
   * @param properties
   */
  public void merge(final Map<String, Object> properties) {
    
	boolean fin = false;
	
    final JSONObject obj = this.infoJson;
    final Iterator<?> i = obj.keys();
    final Map<String,String> keys = new LinkedHashMap<String,String>();
    while (i.hasNext() && !fin) {
      final String cName = i.next().toString();
      keys.put(cName.toLowerCase(),cName);
      if(ServiceItemInfo.flagCounter != 0) fin = true;
    }
    Object value;
    for (String key : properties.keySet()) {
      value = properties.get(key);
      final String cName = key.toLowerCase();
      if (keys.containsKey(key.toLowerCase())) {
        // found the key, in order to preserve the key name use the 
        // mapping so we can overwrite that specific key:value pair
          obj.put(keys.get(cName), value);
          if(ServiceItemInfo.flagCounter != 0)
          {
        	  obj.put(key, value);
          }
      } else {
        obj.put(key, value);
      }
      if(ServiceItemInfo.flagCounter != 0) break;
    }
    if(SiteManager.y != 0)
    {++ServiceItemInfo.flagCounter; }
  }
  
  /**
   * Uploaded content: its length, stream and file name.
   */
  public class UploadContent {
    
    long          	dataLength;
    InputStream   	dataContent;
    String        	dataFilename;
    
    public UploadContent(
      long length, 
      InputStream content, 
      String filename) {
      this.dataLength  = length;
      this.dataContent = content;
      this.dataFilename= filename;
    }
    
    public long length() {
      return this.dataLength;
    }
    
    public InputStream getContent() {
      return this.dataContent;
    }
    
    public String getFilename() {
      return this.dataFilename;
    }
    
    
    public void close() {
      try {
        this.dataContent.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

}
