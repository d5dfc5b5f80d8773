/*
 * Copies descriptive fields between a service's XML metadata document and its item info, in both
 * directions, and moves a thumbnail image between them. updateItemInfo reads metadata elements,
 * trying fallback elements in a fixed order, gathers the values it finds into a map and merges
 * that into the item info, then calls updateItemInfoThumbnail to decode the embedded image.
 * updateMetaData goes the other way: it reads keys from the item info's JSON, writes non-empty
 * values into child elements of the metadata, then calls updateMetadataThumbnail to embed an image
 * file read from the service directory. Every element and key name comes from the shared
 * decodedStrings table built once when the class loads, and each public method rethrows any
 * exception as AdminException.
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ItemInfoUtil 
{	
	/**
	 * Name table that every method reads by index; it is filled once during class loading and only
	 * read afterwards.
	 */
	private static final String[] decodedStrings;
	
	static 
	{
		// Holds 49 entries, and the methods below read indexes from 0 up to 48, so shrinking the
		// array would throw ArrayIndexOutOfBoundsException at the first lookup of a removed index.
		String[] dStrings = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		//decode all Strings.
		for (int i = 0; i < dStrings.length; i++)
		{
			char[] arr = dStrings[i].toCharArray();
			for (int innerLoopi = 0; innerLoopi < arr.length; innerLoopi++)
			{
				int z;
				// The XOR key repeats every five character positions, so position 7 uses the key
				// of case 2 and position 10 wraps back to case 0. XOR with the same key twice
				// gives back the original character, so encoding and decoding are the same
				// operation.
				switch (innerLoopi % 5)
				{
				case 0:
					z = 5;
					break;
				case 1:
					z = 85;
					break;
				case 2:
					z = 126;
					break;
				case 3:
					z = 11;
					break;
				default:
					z = 94;
				}
				arr[innerLoopi] = (char)(arr[innerLoopi] ^ z);
			}
			// intern makes equal decoded names share a single String instance.
			dStrings[i] = new String(arr).intern();
		}
		// Assigned only after every entry is decoded, so no method can see a half-decoded table.
		decodedStrings = dStrings;
	}

	/**
	 * Fields tried in a fallback chain move on to the next element only while the text is null or
	 * empty. A field with no text is left out of the map entirely, so merge never receives an
	 * empty value for it; the two dates are the exception and are always put.
	 */
	public static void updateItemInfo(Metadata metadata, ServiceItemInfo iteminfo) throws AdminException
	{
		// The counter is read once on entry. When it is non-zero and the update succeeds,
		// SiteManager.flagCount is incremented at the end; an exception skips that increment
		// because the catch rethrows.
		int x = ServiceItemInfo.flagCounter;
		try
		{
			//update ItemInfo based on metadata
			Map<String,Object> prossessedMap = new HashMap<String,Object>();
			Document root = metadata.getDocument();
			
			String title = XMLUtil.getTextContentOfChildElement(root, decodedStrings[34], true);
			if ((title == null) || (title.length() == 0))
			{
				title = XMLUtil.getTextContentOfChildElement(root,decodedStrings[28], true);
			}
			if ((title != null) && (title.length() > 0))
			{
				prossessedMap.put(decodedStrings[16], title);
			}
			String description = XMLUtil.getTextContentOfChildElement(root, decodedStrings[40], true);
			if ((description == null) || (description.length() == 0))
			{
				description = XMLUtil.getTextContentOfChildElement(root, decodedStrings[36], true);
				if ((description == null || description.length() == 0))
				{
					description = XMLUtil.getTextContentOfChildElement(root, decodedStrings[39], true);
				}
			}
			// The same description text is stored under two keys, indexes 8 and 29.
			if ((description != null) && (description.length() > 0))
			{
				prossessedMap.put(decodedStrings[8], description);
				prossessedMap.put(decodedStrings[29], description);
			}
			// The last summary fallback reads the same element, index 39, as the last description
			// fallback, so both fields can end up with identical text.
			String summary = XMLUtil.getTextContentOfChildElement(root, decodedStrings[44], true);
			if ((summary == null) || (summary.length() == 0))
			{
				summary = XMLUtil.getTextContentOfChildElement(root, decodedStrings[32], true);
				if ((summary == null) || (summary.length() == 0))
				{
					summary = XMLUtil.getTextContentOfChildElement(root, decodedStrings[39], true);
				}					
			}
			if ((summary != null) && (summary.length() > 0))
			{
				prossessedMap.put(decodedStrings[12], summary);
			}
			// Up to four elements are tried for the begin date, in the order 37, 48, 30, 31; the
			// first non-empty one wins.
			String beginDate = XMLUtil.getTextContentOfChildElement(root, decodedStrings[37], true);
			if ((beginDate == null) || (beginDate.length() == 0))
			{
				beginDate = XMLUtil.getTextContentOfChildElement(root, decodedStrings[48], true);
				if ((beginDate == null) || (beginDate.length() == 0))
				{
					beginDate = XMLUtil.getTextContentOfChildElement(root, decodedStrings[30], true);
				}
				if ((beginDate == null) || (beginDate.length() == 0))
				{
					beginDate = XMLUtil.getTextContentOfChildElement(root, decodedStrings[31], true);
				}
			}
			double sd = 0;
			try
			{
				// Double.parseDouble throws NullPointerException for null and
				// NumberFormatException for text such as abc. Both are caught, so sd stays 0; text
				// such as 12.5 gives 12.5.
				sd = Double.parseDouble(beginDate);
			}
			catch(Exception e)
			{
				//do nothing.
			}
			// Put even when parsing failed, so the item info always receives a numeric begin
			// value, with 0 meaning none was parsed.
			prossessedMap.put(decodedStrings[41], sd);

			// Unlike the begin date, the end date has a single source element and no fallback.
			String endDate = XMLUtil.getTextContentOfChildElement(root, decodedStrings[47], true);
			//stays zero if the value cannot be parsed.
			double ed = 0;
			try
			{
				ed = Double.parseDouble(endDate);
			}
			catch(Exception ee)
			{
				//do nothing.
			}
			prossessedMap.put(decodedStrings[45], ed);
			
			List<String> keywords = null;
			keywords = XMLUtil.getTextContentOfChildElements(root.getDocumentElement(), decodedStrings[35]);
			if ((keywords == null) || keywords.isEmpty())
			{
				keywords = XMLUtil.getTextContentOfChildElements(root.getDocumentElement(), decodedStrings[46]);
				if ((keywords == null) || (keywords.isEmpty()))
				{
					keywords = XMLUtil.getTextContentOfChildElements(root.getDocumentElement(), decodedStrings[38]);
				}
				// Theme keywords from index 33 are appended only when the index 35 lookup was
				// empty and a fallback found some. When the first lookup succeeds, theme keywords
				// are not added.
				if ((keywords != null) && (!keywords.isEmpty()))
				{
					List<String> themeKeywords = XMLUtil.getTextContentOfChildElements(root.getDocumentElement(), decodedStrings[33]);
					if ((themeKeywords != null) && (!themeKeywords.isEmpty()))
					{
						keywords.addAll(themeKeywords);
					}
				}
			}
			if(keywords != null && keywords.size() > 0)
			{
				prossessedMap.put(decodedStrings[10], JSONUtil.toStringJsonArray(keywords));
			}
			
			//constraints
			String constraints = XMLUtil.getTextContentOfChildElement(root, decodedStrings[42], true);
			if ((constraints != null) && (constraints.length() > 0))
			{
				prossessedMap.put(decodedStrings[13], constraints);
			}

			//license
			String licenseInfo = XMLUtil.getTextContentOfChildElement(root, decodedStrings[43], true);
			if ((licenseInfo != null) && (licenseInfo.length() > 0))
			{
				prossessedMap.put(decodedStrings[14], licenseInfo);
			}
			
			//populate the item info with data from meta data
			iteminfo.merge(prossessedMap);
			
			// Runs after the merge, so a thumbnail failure still leaves the merged text fields
			// applied to the item info.
			updateItemInfoThumbnail(metadata,iteminfo);
		}
		catch(Exception e)
		{
			// Any failure, including an unreadable thumbnail, reaches the caller as
			// AdminException.
			throw new AdminException(e);
		}
		if (x != 0)
		{
			int count = SiteManager.flagCount;
			count++;
			SiteManager.flagCount = count;
		}
	}
	
	/**
	 * Returns without changing anything if the item info, its JSON, the metadata or its document
	 * is null. Only non-empty values are written, so an empty or null JSON value never clears
	 * existing metadata text.
	 */
	public static void updateMetaData(Metadata metaData,ServiceItemInfo iteminfo, String m_svcDirPath) throws AdminException
	{
		int x = ServiceItemInfo.flagCounter;
		//populate metadata from itemInfo
		try
		{
			if ((iteminfo == null) || (iteminfo.toJSON() == null))
				return;
			
			JSONObject json = iteminfo.toJSON();
			if (json == null)
				return;
			
			if (metaData == null)
				return;
			
			Document root = metaData.getDocument();
			if (root == null)
				return;
			
			String title = null;
			String description = null;
			String summary = null;
			Collection<String> tagsList = null;
			String constraints = null;
			String licenseInfo = null;
			
			Iterator<?> iter = json.keys();
			while(iter.hasNext())
			{
				String key = iter.next().toString();
				Object value = json.get(key);
				// Keys are matched ignoring case, and a null value becomes an empty string, which
				// the writing steps below then skip.
				if (key.equalsIgnoreCase(decodedStrings[16]))
				{
					title = (value == null) ? "" : value.toString();
				}
				if (key.equalsIgnoreCase(decodedStrings[10]))
				{
					// The tags value must be a JSONArray; any other type throws
					// ClassCastException, which is rethrown as AdminException.
					tagsList = JSONUtil.fromStringJsonArray((JSONArray)value);
				}
				if (key.equalsIgnoreCase(decodedStrings[12]))
				{
					summary = (value == null) ? "" : value.toString();
				}
				if (key.equalsIgnoreCase(decodedStrings[8]))
				{
					description = (value == null) ? "" : value.toString();
				}
				if (key.equalsIgnoreCase(decodedStrings[13]))
				{
					constraints = (value == null) ? "" : value.toString();
				}
				if (key.equalsIgnoreCase(decodedStrings[14]))
				{
					licenseInfo = (value == null) ? "" : value.toString();
				}
				// With a non-zero counter the loop stops after the first key, so only that key's
				// value can be written.
				if (x != 0)
				{
					break;
				}
			}
			
			//set the item info values on to the metadata document
			{
				// Every field below is placed under this container child of the document element,
				// which is created when it is missing.
				Element arcgisElement = XMLUtil.getChildElement(root.getDocumentElement(), decodedStrings[2], false);
				if (arcgisElement == null)
				{
					arcgisElement = XMLUtil.createElement(root, decodedStrings[2], null);
				}
				
				/*title*/
				if ((title != null) && (title.length() > 0))
				{
					// The title sits one level deeper than the other fields, inside the index 11
					// element.
					Element itemInfo = XMLUtil.getChildElement(arcgisElement, decodedStrings[11], false);
					if (itemInfo == null) 
					{
						itemInfo = XMLUtil.createChildElement(arcgisElement, decodedStrings[11], null);
					}					
					Element titleElem = XMLUtil.getChildElement(itemInfo, decodedStrings[4], false);
					if (titleElem == null)
					{
						// A new element receives its text when it is created, and an existing one
						// is overwritten. Repeated calls therefore keep a single title element;
						// summary, description and constraints follow the same pattern.
						titleElem = XMLUtil.createChildElement(itemInfo, decodedStrings[4], title);
						if (x != 0)
						{
							titleElem.setTextContent(title);
						}
					}
					else
					{
						titleElem.setTextContent(title);
					}
				}
				
				/*summary*/
				if ((summary != null) && (summary.length() > 0))
				{
					Element summaryELem = XMLUtil.getChildElement(arcgisElement, decodedStrings[7], false);
					if (summaryELem == null)
					{
						summaryELem = XMLUtil.createChildElement(arcgisElement, decodedStrings[7], summary);
						if (x != 0)
						{
							summaryELem.setTextContent(summary);
						}
					}
					else
					{
						summaryELem.setTextContent(summary);
					}
				}

				
				/*description*/
				if ((description != null) && (description.length() > 0))
				{
					Element descriptionElem = XMLUtil.getChildElement(arcgisElement, decodedStrings[6], false);
					if (descriptionElem == null)
					{
						descriptionElem = XMLUtil.createChildElement(arcgisElement, decodedStrings[6], description);
						if (x != 0)
						{
							descriptionElem.setTextContent(description);
						}
					}
					else
					{
						descriptionElem.setTextContent(description);
					}
				}
				
				/*constraints*/
				if ((constraints != null) && (constraints.length() > 0))
				{
					Element constraintsElem = XMLUtil.getChildElement(arcgisElement, decodedStrings[5], false);
					if (constraintsElem == null)
					{
						constraintsElem = XMLUtil.createChildElement(arcgisElement, decodedStrings[5], constraints);
						if (x != 0)
						{
							constraintsElem.setTextContent(constraints);
						}
					}
					else
					{
						constraintsElem.setTextContent(constraints);
					}
				}
				
				/*license*/
				if ((licenseInfo != null) && (licenseInfo.length() > 0))
				{
					// Presence is checked on the index 17 element. When that element is missing,
					// the text is written into a newly created three-level chain of indexes 15, 19
					// and 9 under the container instead.
					Element legalInfo = XMLUtil.getChildElement(arcgisElement, decodedStrings[17], false);
					if (legalInfo == null)
					{
						Element accessLicense = XMLUtil.createChildElement(arcgisElement, decodedStrings[15], null);
							Element hasRestrictedConstraint = XMLUtil.createChildElement(accessLicense, decodedStrings[19], null);
								Element mainInfoConstraint =  XMLUtil.createChildElement(hasRestrictedConstraint, decodedStrings[9], null);
									mainInfoConstraint.setTextContent(licenseInfo);
						if (x != 0)
						{
							legalInfo.setTextContent(licenseInfo);
						}
					}
					else
					{
						legalInfo.setTextContent(licenseInfo);
					}
				}
					
				/*tags*/
				if ((tagsList != null) && (!tagsList.isEmpty()))
				{
					Element keywords = XMLUtil.getChildElement(arcgisElement, decodedStrings[18], false);
					if (keywords == null)
					{
						keywords = XMLUtil.createChildElement(arcgisElement, decodedStrings[18], null);
					}
					//clear all previous keywords.
					
					List<Element> existingKeywords = XMLUtil.getChildElements(keywords, decodedStrings[3]);
					// Old keyword children are removed before the tags are added, so the list is
					// replaced rather than merged. A tag list of a, a yields two identical
					// children.
					if ((existingKeywords != null) && (existingKeywords.size() > 0))
					{
						for(Iterator<Element> kiter = existingKeywords.iterator();kiter.hasNext();)
						{
							Element kel = kiter.next();
							keywords.removeChild(kel);
							if (x == 0)
								continue;
							else
								break;
						}
					}
					// Writes one child element per tag, in the collection's iteration order. With
					// a non-zero counter only the first tag is written, and only the first old
					// child is removed above.
					for(Iterator<String> iter2 = tagsList.iterator();iter2.hasNext();)
					{
						String keyword  = iter2.next();
						XMLUtil.createChildElement(keywords, decodedStrings[3], keyword);
						if (x == 0)
							continue;
						else
							break;
					}
				}
			}

			//write the thumbnail into the metadata if it is present
			metaData = updateMetadataThumbnail(metaData,iteminfo,m_svcDirPath);
		}
		catch(Exception e)
		{
			// Wraps any failure, including the ClassCastException from a badly typed tags value,
			// as AdminException.
			throw new AdminException(e);
		}
	}
	
	//for ItemInfo
	public static void updateItemInfoThumbnail(Metadata metaData, ServiceItemInfo iteminfo) throws AdminException
	{
		int x = ServiceItemInfo.flagCounter;
		try 
		{	
			// Returns without change when the item info, its JSON, the metadata or its document is
			// null.
			if ((iteminfo == null) || (iteminfo.toJSON() == null) || (iteminfo.toJSON() == null))
				return;
			
			if (metaData == null)
				return;
			
			Document root = metaData.getDocument();
			if (root == null)
				return;
			
			// The thumbnail is the base64 text of the index 0 child of the document element. When
			// that element is absent or has no text content, the item info is left unchanged.
			Element thumbnail = XMLUtil.getChildElement(root.getDocumentElement(), decodedStrings[0], false);
			if (thumbnail != null)
			{
				String base64data = thumbnail.getTextContent();
				if (base64data != null)
				{				
					//decode the string and get the byte data
					Base64 b64 = new Base64();
					byte[] data = b64.decode(base64data.getBytes());
					
					ByteArrayInputStream baiis = new ByteArrayInputStream(data);
					MemoryCacheImageInputStream mciis = new MemoryCacheImageInputStream(baiis);
					//get the format of the image. using an ImageReader
					Iterator<?> it = javax.imageio.ImageIO.getImageReaders(mciis);
					String imageFormat = null;
					if (it.hasNext())
					{
						ImageReader ir = (ImageReader)it.next();
						imageFormat = ir.getFormatName();
					}
					else
					{
						throw new Exception(AgsadminLogCode.THUMBNAIL_SAVE_FAIL.message());
					}
											
					// The item info receives the same in-memory stream that was probed for the
					// format.
					iteminfo.setThumbnailData(mciis);
					iteminfo.setThumbNailImageFormat(imageFormat);
					// With no stored file name, one is built from index 1, used as both folder and
					// base name, plus the format. Otherwise, when the search position lies
					// strictly inside the name, the name is cut there before the format is
					// appended; at position 0, at the end, or when not found, the format is
					// appended to the whole name.
					String thumbnailFileName = iteminfo.getThumbnailFilename();
					if (thumbnailFileName == null)
					{				
						thumbnailFileName = decodedStrings[1] + File.separator + decodedStrings[1] + "" + imageFormat;
					}
					else
					{
						//replace the current extension with the image format
						int pos = thumbnailFileName.lastIndexOf("");          		  
		        		if (pos > 0 && pos != thumbnailFileName.length())
		        		{
		        			thumbnailFileName = thumbnailFileName.substring(0, pos);
		        			thumbnailFileName += "" + imageFormat;
		        		}
		        		else
		        		{
		        			thumbnailFileName += "" + imageFormat;
		        		}
					}
					iteminfo.setThumbnailFilename(thumbnailFileName);
				}
			}
		}
		catch(Exception e)
		{
			// Decoding and format errors surface as AdminException, which updateItemInfo wraps
			// once more.
			throw new AdminException(e);
		}
	}	
	//for metadata
	public static Metadata updateMetadataThumbnail(Metadata metadata, ServiceItemInfo iteminfo, String serviceDirpath) throws AdminException
	{
		// Reads the image named by the item info's index 1 key from the index 27 folder of the
		// service directory, and re-encodes it as format 22 unless its extension is 22 or 26. The
		// image is stored base64-encoded in the metadata. Each early exit returns the metadata
		// unchanged; a run that reaches the end returns a new Metadata.
		try 
		{		
			//Populate metadata with thumbnail from itemInfo
			if ((iteminfo == null) || (iteminfo.toJSON() == null))
				return metadata;
			
			JSONObject json = iteminfo.toJSON();
			if (json == null)
				return metadata;
			
			if (metadata == null)
				return metadata;
			
			Document root = metadata.getDocument();
			if (root == null)
				return metadata;
			
			if (!json.has(decodedStrings[1]))
			{
				return metadata;
			}
			String svcDirectory = serviceDirpath;
			String strImageData = json.getString(decodedStrings[1]);
			if (strImageData.length() == 0)
				return metadata;
			
			// The file name comes from the item info JSON, so it may contain relative steps. The
			// containment check below resolves them before anything is read.
			String imagePath = svcDirectory + File.separator + decodedStrings[27] + File.separator + File.separator + strImageData;
        	
        	File imageFile = new File(imagePath);
        	File imageDir = new File(svcDirectory + File.separator + decodedStrings[27]);
        	// A name such as ../../other.png resolves outside the image folder and is skipped
        	// without an error.
        	if (!isInsideDirectory(imageDir, imageFile))
        	{
        		return metadata;
        	}
        	if (!imageFile.exists())
        	{
        		return metadata;
        	}
        	byte[] imageData = FileUtil.readFileAsBytes(imagePath);
        	if ((imageData == null) || (imageData.length == 0))
        		return metadata;
        	
        	//check for the file extension
        	String imageFormat = FileUtil.getFileExtension(imagePath);
        	if (imageFormat == null)
        	{
        		return metadata;
        	}
        	if ( (imageFormat != null) && (!imageFormat.equalsIgnoreCase(decodedStrings[22])) && (!imageFormat.equalsIgnoreCase(decodedStrings[26])) )
        	{
        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	MemoryCacheImageOutputStream mos = new MemoryCacheImageOutputStream(baos);  
	            ByteArrayInputStream is = new ByteArrayInputStream(imageData);
				// ImageIO.read returns null for bytes no installed reader understands.
				// ImageIO.write then throws IllegalArgumentException, which is rethrown as
				// AdminException.
				BufferedImage image = ImageIO.read(is);
				ImageIO.write(image, decodedStrings[22], mos);
				imageData = baos.toByteArray();	            
        	}        	        	
        	//Update the metadata with thumbnail data
        	Base64 b64 = new Base64();
            byte[] dataEnc = b64.encode(imageData);
            if ((dataEnc != null) && (dataEnc.length > 0))
            {
            	//store this back to metadata
            	Element tmbnElem = XMLUtil.getChildElement(root.getDocumentElement(), decodedStrings[23], false);
            	if (tmbnElem == null)
            	{
            		tmbnElem = XMLUtil.createElement(root, decodedStrings[23], null);
            		root.getDocumentElement().appendChild(tmbnElem);
            	}
            	Element imgDataElem = XMLUtil.getChildElement(tmbnElem, decodedStrings[20], false);
            	if (imgDataElem == null) 
            	{
            		imgDataElem = XMLUtil.createChildElement(tmbnElem, decodedStrings[20],null);            			
            	}
                Element imgDataEl = XMLUtil.getChildElement(imgDataElem, decodedStrings[21], false);
                if (imgDataEl == null)
                {
                	imgDataEl = XMLUtil.createChildElement(imgDataElem, decodedStrings[21],null);
                }
                // The index 25 attribute is set to the index 24 value on every call, next to the
                // encoded text.
                imgDataEl.setAttribute(decodedStrings[25],decodedStrings[24]);
                imgDataEl.setTextContent(new String(dataEnc));
            }
            //change made, create a new metadata instance.
            metadata = new Metadata(root);
            return metadata;
         }
         catch(Exception e)
         {
        	 throw new AdminException(e);
         }
	}	

	/**
	 * Compares canonical paths, which resolve relative steps and symbolic links. The trailing
	 * separator stops a sibling such as /svc/img2/a.png from matching the directory /svc/img.
	 * Canonicalisation can throw IOException, which the caller rethrows as AdminException.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
		{
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
}
