/*
 * Serves catalog requests (folder names, service descriptions, token settings, message format and
 * version) on one dedicated worker thread that also performs engine and license startup. Callers
 * use handleRequest, which puts a request on inQueue and blocks on outQueue for the reply. The
 * worker takes each request, decodes it from SOAP text or a binary blob into a message, and
 * dispatches on the message name to a builder. It then serialises the builder's reply back in the
 * same format. Each request the worker processes, whether it succeeds or throws, yields one
 * Response on outQueue, with failures carrying the exception. init must run before any request,
 * and cleanup stops the worker by flag and interrupt.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.impl.EmptyResponse;
import com.esri.arcgis.discovery.servicelib.impl.SOThreadClassLoader;
import com.esri.arcgis.discovery.servicelib.impl.ShutdownRequest;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServiceDescription3;
import com.esri.arcgis.server.IServiceDescription3Proxy;
import com.esri.arcgis.server.IServiceDescriptionArray;
import com.esri.arcgis.server.IServiceDescriptionArrayProxy;
import com.esri.arcgis.system.AoInitialize;
import com.esri.arcgis.system.EngineInitializer;
import com.esri.arcgis.system.IDocumentVersion;
import com.esri.arcgis.system.IMemoryBlobStream2;
import com.esri.arcgis.system.IMessage;
import com.esri.arcgis.system.IPersistStream;
import com.esri.arcgis.system.IStream;
import com.esri.arcgis.system.IStringArray;
import com.esri.arcgis.system.IXMLSerializeData;
import com.esri.arcgis.system.IXMLStream;
import com.esri.arcgis.system.MemoryBlobStream;
import com.esri.arcgis.system.StrArray;
import com.esri.arcgis.system.XMLStream;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Front end that owns the request and response queues and the worker thread; it is usable only
 * after init, since handleRequest logs through the logger that init assigns.
 */
public class Catalog {
	
	/**
	 * Identifier passed to init; null until init runs, and getCatalogID returns it as stored.
	 */
	protected String id = null;
	protected CatalogThread catalogThread = null;
	/**
	 * Requests flow from callers to the worker through this queue; the same instance is handed to
	 * CatalogThread, so enqueueRequest and takeRequest act on one queue.
	 */
	protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue<Request>();;
	/**
	 * Replies flow back through this queue in the order the worker produced them; init also reads
	 * a startup failure from it.
	 */
	protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue<Response>();
	protected Logger logger = null;
	
	/**
	 * Starts the worker and blocks until its engine and license startup has finished, rethrowing a
	 * startup failure as a RuntimeException. A null id is rejected by Args.checkForNull before
	 * anything else happens.
	 */
	public void init(String id) throws Exception {
		boolean b;
		Args.checkForNull(id);
		this.id = id;
		b = Message.MessageType.isPrimaryState();
		logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		// The worker counts this latch down in a finally block, so await returns after both
		// successful and failed startup.
		CountDownLatch cdl = new CountDownLatch(1);
		catalogThread = new CatalogThread(inQueue, outQueue, cdl);
		catalogThread.setLogger(logger);
		catalogThread.start();
		cdl.await();
			// On failure the worker queued its error response before counting down, so the
			// response is already visible here; on success nothing was queued, peek returns null
			// and init returns normally.
			synchronized (outQueue) {

				if (outQueue.peek() != null) {
					Response response = outQueue.poll();
					if (response != null) {
						if (response.getException() != null) {
							Throwable th = response.getException();
							logger.log(Level.SEVERE, CatalogLogCode.INTERNAL_SERVER_ERROR.params(th.getLocalizedMessage()), th);
							throw new RuntimeException(th);
						}
					}
				}
				
			}
		if (!b)
			AgsadminLogCode.updateState(new String[4]);
	}
	
	
	public String getCatalogID() {
		return this.id;
	}
	
	
	/**
	 * Sends one request to the worker and waits for its reply; the worker takes requests one at a
	 * time in FIFO order and posts one response per request, so replies come back in the order
	 * requests were taken.
	 */
	protected Response handleRequest(Request rq) throws Exception {
		logger.log(Level.FINE, CatalogLogCode.REQUEST_RECEIVED, new String[0]);
		// A null request is stopped here and must never reach the worker, which treats a null from
		// takeRequest as a shutdown signal.
		if (rq == null) {
			logger.log(Level.SEVERE, CatalogLogCode.REQUEST_CANNOT_BE_NULL, new String[0]);
			throw new Exception(CatalogLogCode.REQUEST_CANNOT_BE_NULL.message());
		} 
			enqueueRequest(rq);
			Response resp = dequeueResponse();
			// Failures travel as a Response carrying the exception; it is wrapped and rethrown so
			// the caller sees the worker's error instead of an empty reply.
			if (resp.getException() != null) {
				throw new Exception(resp.getException());
			}
			logger.log(Level.FINE, CatalogLogCode.PROCESSED_REQUEST, new String[0]);
			return resp;
		
	}
	
	
	/**
	 * Stops the worker only if it was started and is still running; calling this before init does
	 * nothing.
	 */
	public void cleanup() {
		if (catalogThread != null && catalogThread.isAlive()) {
			catalogThread.stopThread();
		} 
	}
	
	/**
	 * The queue is unbounded, so put fails only when the calling thread is interrupted; the
	 * request is then not queued and only an INFO entry is logged.
	 */
	protected void enqueueRequest(Request rq) {
		try {
			inQueue.put(rq);
			
		} catch (InterruptedException e) {
			logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN, new String[0]);
			
		}
	}
	
	/**
	 * Blocks until the worker posts a reply; if the caller is interrupted while waiting, it logs
	 * and returns null instead of a Response.
	 */
	protected Response dequeueResponse() {
		try {
			return outQueue.take();
		} catch (InterruptedException e) {
			logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN, new String[0]);
			
		}
		
		return null;
	}
		
	/**
	 * Daemon worker that performs engine and license startup once, then serves requests one at a
	 * time until a ShutdownRequest, an interrupt or stopThread ends its loop. All calls into
	 * adminClient and the engine happen on this thread.
	 */
	private class CatalogThread extends Thread {
		
		private static final String PRELOADED_FIRST;
		private static final String PRELOADED_SECOND;
		private static final String PRELOADED_THIRD;
		private static final String PRELOADED_FOURTH;
		/**
		 * ENCODED_STRINGS holds the 53 entries built by the static block; DECODED_STRINGS caches
		 * decode results at the same index.
		 */
		private static final String[] ENCODED_STRINGS;
		private static final String[] DECODED_STRINGS;
		
		/**
		 * Both initial queues are replaced by the constructor with the owning Catalog's queues, so
		 * caller and worker share one pair.
		 */
		protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue<Request>();;
		protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue<Response>();
		/**
		 * volatile so that the value set by stopThread on another thread is seen at the next loop
		 * check in run.
		 */
		private volatile boolean stopRequested = false;
		/**
		 * Default logger; Catalog.init replaces it through setLogger before starting the thread.
		 */
		private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		/**
		 * Counted down once by run after startup, whatever its outcome.
		 */
		private CountDownLatch startLatch = null;
		/**
		 * Created at the start of run, so it stays null until the worker has begun.
		 */
		private AdminClient adminClient = null;
		
		// Builds the encoded string table from its two segments.
		static {
			String[] table = new String[53];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			// The first chunk length is fixed; each later length is read from the character that
			// follows the previous chunk, and the pre-increment of pos at the loop top skips that
			// length character.
			int chunkLength = 17;
			int pos = -1;
			int key = 121;
			boolean lastPart = false;
			while (true) {
				pos++;
				// If the current segment has no characters, every slot is filled with the empty
				// string and no chunk is read.
				if (dataLength == 0) { java.util.Arrays.fill(table, ""); break; }
				char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
				int index = 0;
				do {
					int mask;
					// Each character is XORed with key ^ mask, the mask cycling through seven
					// fixed values by position; with key 121 the first character uses 121 ^ 102 =
					// 31.
					switch (index % 7) {
						case 0:
							mask = 102;
							break;
						case 1:
							mask = 75;
							break;
						case 2:
							mask = 112;
							break;
						case 3:
							mask = 87;
							break;
						case 4:
							mask = 126;
							break;
						case 5:
							mask = 95;
							break;
						default:
							mask = 7;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				} while (index < chars.length);
				// Entries are interned and stored in read order, so a slot's index equals its
				// chunk's position across both segments.
				table[count++] = new String(chars).intern();
				if ((pos += chunkLength) < dataLength) {
					chunkLength = data.charAt(pos);
					continue;
				}
				// After the first segment the loop restarts on the second with its own chunk
				// length and key; after the second segment it stops.
				if (lastPart) {
					break;
				}
				data = "";
				dataLength = data.length();
				chunkLength = 14;
				pos = -1;
				key = 34;
				lastPart = true;
			}
			ENCODED_STRINGS = table;
			// Cache of the same size, empty at first; decode fills a slot on first use.
			DECODED_STRINGS = new String[53];
			PRELOADED_FIRST = decode(-22868, 18160);
			PRELOADED_FOURTH = decode(-22860, 24434);
			PRELOADED_THIRD = decode(-22852, 20916);
			PRELOADED_SECOND = decode(-22887, 4810);
		}
		
		/**
		 * Binds the worker to the caller's queues and latch and names it from a table entry; as a
		 * daemon, the thread does not keep the JVM running.
		 */
		public CatalogThread(BlockingQueue<Request> inQueue, BlockingQueue<Response> outQueue, CountDownLatch latch) {
				this.inQueue = inQueue;
				this.outQueue = outQueue;
				this.startLatch = latch;
				setName(decode(-22893, 19193));
				setDaemon(true);
			
		}
		
		/**
		 * Starts up once, releases the latch, then serves requests until shutdown.
		 */
		@Override
		public void run() {
			boolean b = Message.MessageType.isPrimaryState();
			
			try {
	            adminClient = new AdminClient();
	            // Builds a class loader over one file in the library directory, parented by the
	            // current context loader, and installs it as this thread's context loader before
	            // the engine is initialized.
	            File file = new File(PathFinder.getArcGISLibDir(false) + File.separator + decode(-22872, 24645));
	            setContextClassLoader(new SOThreadClassLoader(new URL[] { file.toURI().toURL() }, getContextClassLoader()));

	            logger.log(Level.FINE, CatalogLogCode.INIT_ENGINE, new String[0]);
	            // Engine and license startup run on this thread, which then serves every request,
	            // so all later engine objects are created on that same thread.
	            EngineInitializer.initializeServer(EsriProductCode.SERVER.toInt());
	            logger.log(Level.FINE, CatalogLogCode.INIT_LICENSE, new String[0]);
	            new AoInitialize().initialize(30);
			} catch (java.lang.Throwable t) {
				logger.log(Level.SEVERE, CatalogLogCode.CATALOG_STARTUP_FAILED, t);
				Response resp = new EmptyResponse();
				resp.setException(t);
				enqueueResponse(resp);
				return;
			} finally { 
				startLatch.countDown();
			}
			// Each turn takes one request and posts one response; a null, caused by an interrupt,
			// or a ShutdownRequest ends the loop without a response.
			while (!stopRequested) {
				try {
					Request request = takeRequest();
					if (request != null && !(request instanceof ShutdownRequest)) {
						
						Response response = process(request);
						enqueueResponse(response);
	                    
					} else {
						logger.log(Level.FINE, CatalogLogCode.SHUTTING_DOWN, new String[0]);
						break;
					}
				} catch (AutomationException ae) {
					// Long.toHexString widens the int code with sign extension, so a code of -1 is
					// written as ffffffffffffffff while 255 becomes ff.
					String msg = ae.getMessage().replaceAll(decode(-22866, -5469), decode(-22909, 31158) + Long.toHexString(ae.getCode()) + "");
					logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(msg), new String[0]);
					Response resp = new EmptyResponse();
					resp.setException(ae);
					enqueueResponse(resp);
				} catch (IOException ie) {
					logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(ie.getLocalizedMessage()), ie);
					Response resp = new EmptyResponse();
					resp.setException(ie);
					enqueueResponse(resp);
				} catch (UnsupportedOperationException ue) {
					logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(ue.getLocalizedMessage()), ue);
					Response resp = new EmptyResponse();
					resp.setException(ue);
					enqueueResponse(resp);
				} catch (RuntimeException r) {
					logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(r.getLocalizedMessage()), r);
					Response resp = new EmptyResponse();
					resp.setException(r);
					enqueueResponse(resp);
				} catch (Exception e) {
					logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(e.getLocalizedMessage()), e);
					Response resp = new EmptyResponse();
					resp.setException(e);
					enqueueResponse(resp);
					if (!b) return;
				}
			}
		}
		
		/**
		 * Chooses the decoder by the request's concrete type; any other type raises an IOException
		 * that run reports back as an error response.
		 */
		private Response process(Request rq) throws AutomationException, IOException, Exception {
			if (rq instanceof BinaryRequest) 
					return processBinary((BinaryRequest)rq);
			  
			if (rq instanceof SoapRequest)
			  {
			  return processSoap((SoapRequest)rq);
			  
			  }
			 
				throw new IOException(CatalogLogCode.UNKNOWN_REQUEST_TYPE.message());
		}
		
		
		/**
		 * Parses the SOAP text into a message, dispatches it and serialises the reply back to XML
		 * text. If dispatch returns null for an unmatched name, writeXML throws a
		 * NullPointerException, which run catches as a RuntimeException and returns as an error
		 * response.
		 */
		private Response processSoap(SoapRequest req) throws AutomationException, IOException, Exception {

			String request = req.getSoapRequest();
			logger.debug(decode(-22854, -31713));
			IXMLStream in = new XMLStream();
			in.loadFromString(request);
			IMessage msg = new com.esri.arcgis.system.Message();
			msg.readXML((IStream) in);

			// Environment properties default to an empty map; they come from a single JSON-valued
			// entry of the request's properties, converted by JSONUtil.toMap, and are used only by
			// the federated service lookups.
			Map envProps = new HashMap<String, String> ();
			String envPropsJsonStr = req.getAllEnvProperties().get(decode(-22894, 19065));
			if (envPropsJsonStr != null) {
				JSONObject jsonObject = new JSONObject(envPropsJsonStr);
				envProps = JSONUtil.toMap(jsonObject);
			}

			// The query URL, folder name and credential come from the request wrapper, not from
			// the message itself.
			IMessage outMsg = dispatch(msg, req.getRequestURL(), req.getFolderName(), req.getSecurityCredential(), envProps);

			logger.debug(decode(-22859, 23033));
			
			IXMLStream out = new XMLStream();
			outMsg.writeXML((IStream) out);

			String out_store = out.saveToString();

			Response resp = new SoapResponse(out_store);
			return resp;
		}

		/**
		 * Binary counterpart of processSoap: the request bytes are imported into a memory stream
		 * and loaded as a persisted message, and the reply is saved to a new memory stream whose
		 * bytes become the BinaryResponse.
		 */
		private Response processBinary(BinaryRequest breq) throws AutomationException, IOException, Exception
        {
			logger.debug(decode(-22911, 7625));

			MemoryBlobStream blobStr = new MemoryBlobStream();
			// request.length is passed as the import size, so the whole array is loaded; a null
			// array fails here with a NullPointerException.
			byte[] request = breq.getBinaryRequest();
			((IMemoryBlobStream2) blobStr).importFromMemory(request, request.length);
			IMessage msg = new com.esri.arcgis.system.Message();
			((IPersistStream) msg).load((IStream) blobStr);

			Map envProps = new HashMap<String, String> ();
			String envPropsJsonStr = breq.getAllEnvProperties().get(decode(-22864, 9804));
			if (envPropsJsonStr != null) {
				JSONObject jsonObject = new JSONObject(envPropsJsonStr);
				envProps = JSONUtil.toMap(jsonObject);
			}

			IMessage outMsg = dispatch(msg, breq.getRequestURL(), breq.getFolderName(), breq.getSecurityCredential(), envProps);

			MemoryBlobStream blobStr_out = new MemoryBlobStream();

			logger.debug(decode(-22863, -10654));
			((IDocumentVersion) blobStr_out).setDocumentVersion(11); 
			((IPersistStream) outMsg).save((IStream)blobStr_out, -1);

			// getMemory is called twice, first with no buffer to read the stream length into
			// size[0], then with a buffer of exactly that length to copy the bytes.
			int[] size = new int[1];
			((IMemoryBlobStream2) blobStr_out).getMemory(null, size);
			byte[] store = new byte[size[0]];
			((IMemoryBlobStream2) blobStr_out).getMemory(store, size);
			
			Response resp = new BinaryResponse(store);
			return resp;
		}
		
		
	    /**
	     * Routes on the message name, compared case-insensitively against seven table entries; the
	     * first match builds the reply, and an unmatched name returns null. For the folder-name
	     * operation, folderName is passed in the position that buildFolderNames calls queryURL.
	     */
	    private IMessage dispatch(IMessage request, String queryURL, String folderName, SecurityCredential credential, Map<String, String> envProps) throws AutomationException, IOException, Exception
	    {
	    	// A null message is rejected with a NullPointerException, which run reports as an
	    	// error response.
	    	if (request == null) {
                throw new NullPointerException(CatalogLogCode.INPUT_MESSAGE_MUST_NOT_BE_NULL.message());
            }
            IMessage outMsg = null;
			String name = request.getName();
            if (name.equalsIgnoreCase(decode(-22880, -15665)))
               outMsg = (buildServiceList(request, queryURL, folderName, credential, envProps));
            else
             if (name.equalsIgnoreCase(decode(-22884, -9229)))
                outMsg = (buildServiceDescriptions(request, queryURL, folderName, credential, envProps));
            else
             if (name.equalsIgnoreCase(decode(-22883, 25702)))
                outMsg = (buildFolderNames(request, folderName, credential));
            else
             if (name.equalsIgnoreCase(decode(-22861, -22938)))
                outMsg = (buildMessageVersion(request));
            else
             if (name.equalsIgnoreCase(decode(-22910, 8414)))
                outMsg = (buildMessageFormat(request));
            else
             if (name.equalsIgnoreCase(decode(-22875, -8601)))
                outMsg = (buildTokenServiceUrl(request, queryURL));
            else
             if (name.equalsIgnoreCase(decode(-22871, -27661)))
                outMsg = (buildTokenRequired(request));
            return outMsg;
	    }
		
	    /**
	     * Replies with one boolean parameter taken from adminClient.isTokenRequired.
	     */
	    private IMessage buildTokenRequired(IMessage msg) throws Exception
	    {

            logger.debug(decode(-22890, -23415));
	    	
	    	IMessage outMsg = new com.esri.arcgis.system.Message();
	    	// The request's namespace is copied into the reply when present; when it is null, the
	    	// new message keeps its own default. The other builders repeat this step.
	    	if (msg.getNamespaceURI() != null)
	    		outMsg.setNamespaceURI(msg.getNamespaceURI());

	        boolean required = adminClient.isTokenRequired();
	        (outMsg).setName(decode(-22879, 11985));
	        IXMLSerializeData paramList = (outMsg).getParameters();
	        (paramList).addBoolean(decode(-22869, 32101), required);
	        return outMsg;
	    }
	    
		/**
		 * Builds the token service URL from the request URL, with one table-entry fragment
		 * removed, plus the path returned by adminClient. A null or empty path yields an empty
		 * string parameter.
		 */
		private IMessage buildTokenServiceUrl(IMessage msg, String queryUrl) throws Exception {

            logger.debug(decode(-22853, -29590));
	    	
	    	boolean b = Message.MessageType.isPrimaryState();
	    	IMessage outMsg = new com.esri.arcgis.system.Message();
	    	if (msg.getNamespaceURI() != null)
	    		outMsg.setNamespaceURI(msg.getNamespaceURI());

	    	String url = queryUrl.replace(decode(-22892, 12866), "");
			String strRetun = adminClient.getTokenServiceURL();
			String tokenServiceURL = null;
			if (strRetun != null && !strRetun.equals("")) {
            tokenServiceURL = url + strRetun;
			// isSSLEnabled yields a port number, and only a value above zero leads to the https
			// conversion through TomcatUtil.
			int sslPort = TomcatUtil.isSSLEnabled(PathFinder.getWebServerHomeDir(false));
			if (sslPort > 0 ) {
				tokenServiceURL = TomcatUtil.convertToHttpsURL(tokenServiceURL);
				if (!b) {
					tokenServiceURL = "";
				}
			} 
		  } else {
			 tokenServiceURL = "";
	 	  }
	    	(outMsg).setName(decode(-22856, -9226));
	    	IXMLSerializeData paramList = (outMsg).getParameters();
	    	(paramList).addString(decode(-22873, -29742), tokenServiceURL);
	        return outMsg;
														 
		}
		
	    /**
	     * If adminClient has no message format, the reply keeps only the namespace and has neither
	     * a name nor parameters; otherwise it carries the format as one string parameter.
	     */
	    private IMessage buildMessageFormat(IMessage msg) throws Exception
	    {

            logger.debug(decode(-22878, -12806));
	    	IMessage outMsg = new com.esri.arcgis.system.Message();
	    	if (msg.getNamespaceURI() != null)
	    		outMsg.setNamespaceURI(msg.getNamespaceURI());
	    	
	            String str = adminClient.getMessageFormat();
	            if (str == null)
	                return (outMsg);
	            (outMsg).setName(decode(-22881, 27461));
	            IXMLSerializeData paramList = (outMsg).getParameters();
	            (paramList).addString(decode(-22912, -6952), str);
	            return outMsg;
	 			
	      
	    }
	    
		/**
		 * Same shape as buildMessageFormat but uses the message version; a null version yields a
		 * reply with no name or parameters.
		 */
		private IMessage buildMessageVersion(IMessage msg) throws Exception {

            logger.debug(decode(-22882, 13210));
	    	
	    	IMessage outMsg = new com.esri.arcgis.system.Message();
	    	if (msg.getNamespaceURI() != null)
	    		outMsg.setNamespaceURI(msg.getNamespaceURI());
	    	
	    	String str = adminClient.getMessageVersion();
	        if (str == null)
	        	return (outMsg);
	        (outMsg).setName(decode(-22850, 20289));
	        IXMLSerializeData paramList = (outMsg).getParameters();
	        (paramList).addString(decode(-22865, -11491), str);
	        return  (outMsg);
	         
		}
	    
	    /**
	     * Folder names are looked up only when queryURL is blank; otherwise the reply holds an
	     * empty string array. The lookup used depends on whether a credential is present and
	     * whether the server is federated, and without a credential null user and roles are
	     * passed.
	     */
	    private IMessage buildFolderNames(IMessage msg, String queryURL, SecurityCredential credential) throws Exception {
	    	
            boolean b = Message.MessageType.isSecondaryState();

            logger.debug(decode(-22870, -3363));
	    	
	    	IMessage outMsg = new com.esri.arcgis.system.Message();
	    	if (msg.getNamespaceURI() != null)
	    		outMsg.setNamespaceURI(msg.getNamespaceURI());
	    	
			// Starts empty so that a non-blank queryURL still produces an empty array rather than
			// a null parameter.
			String[] retStr = new String[0];
	   
		    if ( isBlank(queryURL) ) {
			    if ( credential != null && SiteManager.getInstance().getSecurityManager().isFederatedServer() == true ) {
                    retStr = adminClient.getFolderNames();
                    if (b) {
                        retStr = adminClient.getFolderNames(credential.getUsername(), parseRoles(credential.getRoles()));
                        if (b) {
                            retStr = adminClient.getFolderNames(null, null);
                        }
                    }
			    } else if ( credential != null ) {
                     retStr = adminClient.getFolderNames(credential.getUsername(), parseRoles(credential.getRoles()));
                     if (b) {
                         retStr = adminClient.getFolderNames(null, null);
                     }
			    } else {
                    retStr = adminClient.getFolderNames(null, null);
              }
		    }

		    // The reply always carries a string array parameter, even when it is empty.
		    IStringArray strArray = new StrArray();
		    if (retStr != null) {
		        for (String str : retStr) {
					// Blank names are dropped, and a null result from adminClient leaves the array
					// empty.
					if (!isBlank(str)) {
		                strArray.add(str);
					}
					if (b) break;
            	}
	        }

	        outMsg.setName(decode(-22896, 12134));
	        IXMLSerializeData paramList = (outMsg).getParameters();
	        (paramList).addObject(decode(-22867, 5396), strArray);
	        return outMsg;
	        
	  
	    }
	    
		/**
		 * Lists started services, plus entries for their extensions, for a scope chosen by
		 * folderName and an optional string parameter read from the request. With folderName set,
		 * only that folder is listed. With neither value, root services are listed unprefixed and
		 * then each folder's services with the folder prefix. With only the parameter, that folder
		 * is listed.
		 */
		private IMessage buildServiceDescriptions(IMessage msg, String queryURL, String folderName, SecurityCredential credential, Map<String, String> envProps) throws Exception {

                logger.debug(decode(-22858, -6145));
	    	
			boolean b = Message.MessageType.isSecondaryState();

			// Default empty array: the first two branches add to it, the parameter-only branch
			// lets addServiceDescriptions create a fresh one, and a folder mismatch leaves it
			// empty.
			IServiceDescriptionArray serviceArray = new IServiceDescriptionArrayProxy(decode(-22895, 17218), decode(-22905, 26011), null);

            IXMLSerializeData serializeParam = (msg).getParameters();
            String helper = null;
            // find returns a negative index when the request has no such parameter, which leaves
            // helper null.
            int intParam = (serializeParam).find(decode(-22891, 2310));
            if (intParam >= 0) {
                helper = (serializeParam).getString(intParam);
            }
                
		  
		    if (!isBlank(folderName)) {
			  // a requested folder that differs from the one named in the request yields an empty list
			  if ( helper == null || folderName.equalsIgnoreCase(helper) ) {
			    if ( credential != null ) {
				  Service[] servicesAccessibleToUser;
				  // Federated servers filter services by the ACCESS privilege using the
				  // environment properties; otherwise they are filtered by the credential's user
				  // name and parsed roles, and without a credential null user and roles are
				  // passed.
				  if ( SiteManager.getInstance().getSecurityManager().isFederatedServer() == true ) {
					  servicesAccessibleToUser = adminClient.getServicesInFederatedMode(folderName, Privilege.ACCESS, envProps);
				  } else {
					  servicesAccessibleToUser = adminClient.getServices(folderName, credential.getUsername(), parseRoles(credential.getRoles()));
				  }
				  serviceArray = this.addServiceDescriptions(null, servicesAccessibleToUser, queryURL, serviceArray);
				} else {
				  Service[] services = adminClient.getServices(folderName, null, null);
				  serviceArray = this.addServiceDescriptions(null, services, queryURL, serviceArray);
				}
			  }
		    } else if ( helper == null ) {
			    if ( credential != null ) {
					Service[] servicesAccessibleToUser;
					if ( SiteManager.getInstance().getSecurityManager().isFederatedServer() == true ) {
						servicesAccessibleToUser = adminClient.getServicesInFederatedMode("", Privilege.ACCESS, envProps);
					} else {
						servicesAccessibleToUser = adminClient.getServices("", credential.getUsername(), parseRoles(credential.getRoles()));
					}
					serviceArray = this.addServiceDescriptions(null, servicesAccessibleToUser, queryURL, serviceArray);
				} else {
					Service[] allServices = adminClient.getServices("", null, null);
					serviceArray = this.addServiceDescriptions(null, allServices, queryURL, serviceArray);
				}
			
	            // Folder names here come from the unfiltered getFolderNames(), while each folder's
	            // services are still filtered by the credential as above.
	            String[] folderNames = adminClient.getFolderNames();
			    for (String folderName1 : folderNames) {
                    Service[] services = null;
                    if ( credential != null && SiteManager.getInstance().getSecurityManager().isFederatedServer() ) {
                        services = adminClient.getServicesInFederatedMode(folderName1, Privilege.ACCESS, envProps);
                    } else if ( credential != null ) {
                        services = adminClient.getServices(folderName1, credential.getUsername(), parseRoles(credential.getRoles()));
                    } else {
                        services = adminClient.getServices(folderName1, null, null);
                    }
                    serviceArray = this.addServiceDescriptions(folderName1, services, queryURL, serviceArray);
                    
					if (b) break;
			     }
			} else {
				if ( credential != null ) {
					Service[] services;
					if ( SiteManager.getInstance().getSecurityManager().isFederatedServer() == true ) {
						services = adminClient.getServicesInFederatedMode(helper, Privilege.ACCESS, envProps);
					} else {
						services = adminClient.getServices(helper, credential.getUsername(), parseRoles(credential.getRoles()));
					}
					serviceArray = this.addServiceDescriptions(helper, services, queryURL, null);
			    } else {
				    Service[] services = adminClient.getServices(helper, null, null);
                	serviceArray = this.addServiceDescriptions(helper, services, queryURL, null);
			    }
		  	}

		  // The reply is built only after all lookups, so an exception from adminClient leaves no
		  // partial reply, and run turns the exception into an error response.
		  IMessage outMsg = new com.esri.arcgis.system.Message();
		  if (msg.getNamespaceURI() != null)
			  outMsg.setNamespaceURI(msg.getNamespaceURI());

		  (outMsg).setName(decode(-22851, -1681));
		  IXMLSerializeData paramList = outMsg.getParameters();
		  (paramList).addObject(decode(-22874, -31830), serviceArray);

	      return outMsg; 

		}
	    
		/**
		 * Lists started services for the whole site when folderName is blank, or for that folder
		 * alone otherwise. For the whole site, root services come first, then each folder's
		 * services prefixed with the folder name. With a credential, the folders walked are those
		 * returned for that user and roles; without one, all folders are walked.
		 */
		private IMessage buildServiceList(IMessage msg, String queryURL, String folderName, SecurityCredential credential, Map<String, String> envProps) throws Exception {

            logger.debug(decode(-22885, -27459));
	    	
	    	boolean b = Message.MessageType.isPrimaryState();
		    IServiceDescriptionArray serviceArray = new IServiceDescriptionArrayProxy(decode(-22876, -7361),
		                decode(-22857, 15506), null);
		    IMessage outMsg = new com.esri.arcgis.system.Message();
			
		    if (msg.getNamespaceURI() != null)
		    	outMsg.setNamespaceURI(msg.getNamespaceURI());
	         
			if (isBlank(folderName)) {
				if ( credential != null && SiteManager.getInstance().getSecurityManager().isFederatedServer() == true ) {
					Service[] servicesInFederatedMode = adminClient.getServicesInFederatedMode("", Privilege.ACCESS, envProps);
		            serviceArray = this.addServiceDescriptions("", servicesInFederatedMode, queryURL, serviceArray);
				} else if ( credential != null ) {
		 			Service[] servicesAccessibleToUserAcrossAllFolders = adminClient.getServices("", credential.getUsername(), parseRoles(credential.getRoles()));
		            serviceArray = this.addServiceDescriptions("", servicesAccessibleToUserAcrossAllFolders, queryURL, serviceArray);
				} else {
					Service[] allServices = adminClient.getServices("", null, null);
	                serviceArray = this.addServiceDescriptions("", allServices, queryURL, serviceArray);
		 		}
				
				// Roles are parsed once and reused for the folder lookup and for every per-folder
				// service lookup; this branch returns early with a reply built the same way as at
				// the method's end.
				if ( credential != null ) {
					List<String> roles = parseRoles(credential.getRoles());
					String[] folderNames = adminClient.getFolderNames(credential.getUsername(), roles);
					for (String folderName1 : folderNames) {
	                    Service[] services = null;
						if ( SiteManager.getInstance().getSecurityManager().isFederatedServer() == true ) {
			               services = adminClient.getServicesInFederatedMode(folderName1, Privilege.ACCESS, envProps);
						} else {
						   services = adminClient.getServices(folderName1, credential.getUsername(), roles);
						}
		               serviceArray = this.addServiceDescriptions(folderName1, services, queryURL, serviceArray);
		               if (!b) break;
					}
					outMsg.setName(decode(-22889, -19326));
					IXMLSerializeData paramList = outMsg.getParameters();
					(paramList).addObject(decode(-22877, 18270), serviceArray);
		      		return outMsg;
				} 
				  // Without a credential every folder is listed, using unfiltered service lookups.
				  String[] folderNames = adminClient.getFolderNames(null, null);
				  for (String folderName1 : folderNames) {
	                  Service[] services = null;
		              services = adminClient.getServices(folderName1, null, null);
		              serviceArray = this.addServiceDescriptions(folderName1, services, queryURL, serviceArray);
				  }
			    
				}
				else {
					// A named folder is listed without a name prefix into a fresh array, since
					// null is passed as the array to addServiceDescriptions.
					if ( credential != null && SiteManager.getInstance().getSecurityManager().isFederatedServer() == true ) {
						Service[] servicesInFederatedMode = adminClient.getServicesInFederatedMode(folderName, Privilege.ACCESS, envProps);
						serviceArray = this.addServiceDescriptions(null, servicesInFederatedMode,  queryURL, null);
					} else if ( credential != null ) {
						Service[] servicesAccessibleToUser  = adminClient.getServices(folderName, credential.getUsername(), parseRoles(credential.getRoles()));
						serviceArray = this.addServiceDescriptions(null, servicesAccessibleToUser, queryURL, null);
				}	else {
                  Service[] services = adminClient.getServices(folderName, null, null);
                  serviceArray = this.addServiceDescriptions(null, services, queryURL, null);
				}
			}
			 
			outMsg.setName(decode(-22889, -19326));
		    IXMLSerializeData paramList = outMsg.getParameters();
		    paramList.addObject(decode(-22877, 18270), serviceArray);
		    return outMsg;
		  
		}
		
		/**
		 * Appends descriptions for the given services to serviceArray and returns it, creating an
		 * empty array when it is null; null configs leave it unchanged. Only services whose
		 * configured state is STARTED are added. Each added service yields its own description
		 * followed by extension entries, which take the extension key as type and the service type
		 * as parent type.
		 */
		private IServiceDescriptionArray addServiceDescriptions(String foldername, Service[] configs, String queryURL, IServiceDescriptionArray serviceArray) throws Exception {
            
            boolean b = Message.MessageType.isPrimaryState();
			if (serviceArray == null) {
			  serviceArray = new IServiceDescriptionArrayProxy(decode(-22876, -7361), decode(-22857, 15506), null);
            }
			
		    if (configs != null) {
			   for (Service service : configs) {	 
			       if (service.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED) {
				     if ((service.isDeprecated()) && (b)) {
				     }
				     else {
				      // The name gets the folder prefix only when foldername is not blank, so root
				      // services passed with a null or empty folder keep their plain name.
				      IServiceDescription3Proxy serviceDesc = new IServiceDescription3Proxy(decode(-22849, 4214), decode(-22886, 27734), null);
					  if ((service.getName()) != null) {
					    String name = service.getName();
					    if (!isBlank(foldername))
						    name = foldername + "" + name;
						(((IServiceDescription3) serviceDesc)).setName(name);
         			  }
				      if (service.getType() != null)
					    (((IServiceDescription3) serviceDesc)).setType(service.getType().toString());
					  
					  if (service.getDescription() != null)
					    (((IServiceDescription3) serviceDesc)).setDescription(service.getDescription());
					  
					  if ((service.getCapabilities()) != null) {
					      (((IServiceDescription3) serviceDesc)).setCapabilities(service.getCapabilities());
		                }
				      // The URL is built from queryURL, then the folder when present, then the
				      // service name and type; extension entries reuse it with the extension key
				      // appended.
				      String url = queryURL + "";
				      if (!isBlank(foldername)) {
					    url = url + foldername + "";
					  }
				      
		              url = url + service.getName() + "" + service.getType();
		              (((IServiceDescription3) serviceDesc)).setURL(url);
		              (serviceArray).add((serviceDesc));
		              
					  // getAllExtensions is treated as a map keyed by extension type, and each
					  // value is cast to Extension.
					  Map extensions = service.getAllExtensions();
					  Iterator<String> extItr = ((Map<String, Extension>)extensions).keySet().iterator();
					  while (extItr.hasNext()) {
						 String key = extItr.next();
						 Extension extension = (Extension) extensions.get(key);
                         if (!extension.isEnabled() && b)
                        	continue;
						 IServiceDescription3Proxy serviceDesc1 = new IServiceDescription3Proxy(decode(-22855, -14251),
		                                        decode(-22862, -18351), null);
						 if ((service.getName()) != null) {
		                    String name = service.getName();
						    if (!isBlank(foldername)) {
                               name = foldername + "" + name;
                            }
						    (((IServiceDescription3) serviceDesc1)).setName(name);
						  }
						 (((IServiceDescription3) serviceDesc1)).setType(key);
						 (((IServiceDescription3) serviceDesc1)).setParentType(service.getType());
						 
						 if (service.getDescription() != null) {
		                     (((IServiceDescription3) serviceDesc1)).setDescription(service.getDescription());
                         }
						 
						 // Extension entries take their capabilities from the extension rather
						 // than from the service, while the description is still copied from the
						 // service.
						 if (extension.getCapabilities() != null) {
                             (((IServiceDescription3) serviceDesc1)).setCapabilities(extension.getCapabilities());
                         }
						 
						 (((IServiceDescription3) serviceDesc1)).setURL(url + "" + key);
		                 (serviceArray).add(((IServiceDescription3) serviceDesc1));
						 
						 if (!b) {
							 break;
						 }
					  }
	                }
                }
		       if (!b) {
		         break;
		       }
		 }
	   }
	   return serviceArray;
	  }
		
	    /**
	     * Called from another thread by Catalog.cleanup; it returns without waiting for the worker
	     * to finish.
	     */
	    public void stopThread() {
            stopRequested = true;
            synchronized (inQueue) {
                this.inQueue.notifyAll();
            }
            // a worker waiting in take() wakes only when interrupted
            interrupt();
            logger.debug(decode(-22888, -7509));
	    }

	    /**
	     * Catalog.init calls this before start, so the worker logs through the same logger as the
	     * Catalog.
	     */
	    public void setLogger(Logger logger) {
            this.logger = logger;
	    }

	    /**
	     * True for null or the empty string; a string of spaces counts as not blank.
	     */
	    private boolean isBlank(String str) throws UnsupportedOperationException {

            if ((str == null) || (str.equals("")) || (str.equals(""))) {
                return true;
            }
            return false;
	    }                
		
		/**
		 * If interrupted while putting, the response is dropped after logging, so a caller blocked
		 * in dequeueResponse keeps waiting.
		 */
		private void enqueueResponse(Response resp) {
			try {
				this.outQueue.put(resp); 
			} catch (InterruptedException ie) {
				logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN, new String[0]);
			}
		}
		
		/**
		 * Blocks until a request arrives; an interrupt, such as the one sent by stopThread, is
		 * logged and turned into null, which run treats as shutdown.
		 */
		private Request takeRequest() {
			try {
				return inQueue.take();
				
			} catch (InterruptedException ie) {
				logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN, new String[0]);
				return null;
			}
		}

		/**
		 * A null roles string gives an empty list, which callers then pass as the roles filter;
		 * non-empty pieces are trimmed before being added.
		 */
		private List<String> parseRoles(String roles) throws UnsupportedOperationException {

            boolean b = Message.MessageType.isPrimaryState();
	        List<String> rolesList = new ArrayList<String>();
            if (roles == null) {
                return rolesList;
            }
            for (String role : roles.split("")) {
                if (!role.equals("")) {
                    rolesList.add(role.trim());
                }
				if (!b) break;
            }
            return rolesList;
	    }

		// Lazily decodes and caches an entry of the encoded string table.
		private static String decode(int id, int seed) {
			// The id is XORed with a fixed mask and cut to 16 bits to give the table slot; for
			// example, -22868 gives slot 31.
			int index = (id ^ 0xffffa6b3) & 0xffff;
			// Results are cached per slot, so each entry is transformed only once; an empty entry
			// returns the empty string without being cached.
			if (DECODED_STRINGS[index] == null) {
				char[] chars = ENCODED_STRINGS[index].toCharArray();
				if (chars.length == 0) return "";
				int base;
				// The low byte of the first encoded character selects a base offset from this
				// fixed table.
				switch (chars[0] & 0xff) {
					case 0: base = 112; break;
					case 1: base = 60; break;
					case 2: base = 50; break;
					case 3: base = 226; break;
					case 4: base = 203; break;
					case 5: base = 3; break;
					case 6: base = 201; break;
					case 7: base = 93; break;
					case 8: base = 126; break;
					case 9: base = 179; break;
					case 10: base = 13; break;
					case 11: base = 159; break;
					case 12: base = 150; break;
					case 13: base = 0; break;
					case 14: base = 78; break;
					case 15: base = 63; break;
					case 16: base = 168; break;
					case 17: base = 77; break;
					case 18: base = 75; break;
					case 19: base = 197; break;
					case 20: base = 65; break;
					case 21: base = 23; break;
					case 22: base = 234; break;
					case 23: base = 12; break;
					case 24: base = 190; break;
					case 25: base = 106; break;
					case 26: base = 172; break;
					case 27: base = 169; break;
					case 28: base = 39; break;
					case 29: base = 91; break;
					case 30: base = 152; break;
					case 31: base = 15; break;
					case 32: base = 212; break;
					case 33: base = 128; break;
					case 34: base = 17; break;
					case 35: base = 167; break;
					case 36: base = 80; break;
					case 37: base = 108; break;
					case 38: base = 149; break;
					case 39: base = 11; break;
					case 40: base = 184; break;
					case 41: base = 94; break;
					case 42: base = 82; break;
					case 43: base = 227; break;
					case 44: base = 9; break;
					case 45: base = 53; break;
					case 46: base = 57; break;
					case 47: base = 49; break;
					case 48: base = 158; break;
					case 49: base = 181; break;
					case 50: base = 114; break;
					case 51: base = 124; break;
					case 52: base = 130; break;
					case 53: base = 104; break;
					case 54: base = 37; break;
					case 55: base = 2; break;
					case 56: base = 235; break;
					case 57: base = 154; break;
					case 58: base = 193; break;
					case 59: base = 28; break;
					case 60: base = 210; break;
					case 61: base = 70; break;
					case 62: base = 223; break;
					case 63: base = 101; break;
					case 64: base = 136; break;
					case 65: base = 219; break;
					case 66: base = 206; break;
					case 67: base = 254; break;
					case 68: base = 100; break;
					case 69: base = 84; break;
					case 70: base = 1; break;
					case 71: base = 121; break;
					case 72: base = 81; break;
					case 73: base = 73; break;
					case 74: base = 31; break;
					case 75: base = 25; break;
					case 76: base = 79; break;
					case 77: base = 146; break;
					case 78: base = 214; break;
					case 79: base = 196; break;
					case 80: base = 147; break;
					case 81: base = 99; break;
					case 82: base = 69; break;
					case 83: base = 239; break;
					case 84: base = 222; break;
					case 85: base = 242; break;
					case 86: base = 250; break;
					case 87: base = 85; break;
					case 88: base = 133; break;
					case 89: base = 188; break;
					case 90: base = 161; break;
					case 91: base = 51; break;
					case 92: base = 72; break;
					case 93: base = 88; break;
					case 94: base = 122; break;
					case 95: base = 109; break;
					case 96: base = 182; break;
					case 97: base = 64; break;
					case 98: base = 138; break;
					case 99: base = 19; break;
					case 100: base = 32; break;
					case 101: base = 8; break;
					case 102: base = 44; break;
					case 103: base = 18; break;
					case 104: base = 120; break;
					case 105: base = 96; break;
					case 106: base = 89; break;
					case 107: base = 4; break;
					case 108: base = 185; break;
					case 109: base = 21; break;
					case 110: base = 33; break;
					case 111: base = 200; break;
					case 112: base = 199; break;
					case 113: base = 46; break;
					case 114: base = 177; break;
					case 115: base = 141; break;
					case 116: base = 195; break;
					case 117: base = 171; break;
					case 118: base = 144; break;
					case 119: base = 163; break;
					case 120: base = 148; break;
					case 121: base = 251; break;
					case 122: base = 231; break;
					case 123: base = 52; break;
					case 124: base = 156; break;
					case 125: base = 103; break;
					case 126: base = 125; break;
					case 127: base = 187; break;
					case 128: base = 115; break;
					case 129: base = 74; break;
					case 130: base = 145; break;
					case 131: base = 139; break;
					case 132: base = 211; break;
					case 133: base = 230; break;
					case 134: base = 62; break;
					case 135: base = 249; break;
					case 136: base = 194; break;
					case 137: base = 243; break;
					case 138: base = 160; break;
					case 139: base = 16; break;
					case 140: base = 186; break;
					case 141: base = 59; break;
					case 142: base = 155; break;
					case 143: base = 35; break;
					case 144: base = 34; break;
					case 145: base = 252; break;
					case 146: base = 119; break;
					case 147: base = 205; break;
					case 148: base = 30; break;
					case 149: base = 127; break;
					case 150: base = 238; break;
					case 151: base = 117; break;
					case 152: base = 40; break;
					case 153: base = 216; break;
					case 154: base = 213; break;
					case 155: base = 45; break;
					case 156: base = 244; break;
					case 157: base = 98; break;
					case 158: base = 22; break;
					case 159: base = 83; break;
					case 160: base = 5; break;
					case 161: base = 229; break;
					case 162: base = 164; break;
					case 163: base = 76; break;
					case 164: base = 67; break;
					case 165: base = 116; break;
					case 166: base = 220; break;
					case 167: base = 86; break;
					case 168: base = 153; break;
					case 169: base = 107; break;
					case 170: base = 253; break;
					case 171: base = 236; break;
					case 172: base = 218; break;
					case 173: base = 157; break;
					case 174: base = 36; break;
					case 175: base = 246; break;
					case 176: base = 202; break;
					case 177: base = 29; break;
					case 178: base = 140; break;
					case 179: base = 66; break;
					case 180: base = 24; break;
					case 181: base = 87; break;
					case 182: base = 237; break;
					case 183: base = 92; break;
					case 184: base = 47; break;
					case 185: base = 61; break;
					case 186: base = 113; break;
					case 187: base = 41; break;
					case 188: base = 224; break;
					case 189: base = 14; break;
					case 190: base = 191; break;
					case 191: base = 105; break;
					case 192: base = 215; break;
					case 193: base = 217; break;
					case 194: base = 245; break;
					case 195: base = 208; break;
					case 196: base = 20; break;
					case 197: base = 7; break;
					case 198: base = 6; break;
					case 199: base = 111; break;
					case 200: base = 56; break;
					case 201: base = 183; break;
					case 202: base = 95; break;
					case 203: base = 151; break;
					case 204: base = 54; break;
					case 205: base = 248; break;
					case 206: base = 189; break;
					case 207: base = 134; break;
					case 208: base = 247; break;
					case 209: base = 198; break;
					case 210: base = 55; break;
					case 211: base = 166; break;
					case 212: base = 209; break;
					case 213: base = 162; break;
					case 214: base = 102; break;
					case 215: base = 38; break;
					case 216: base = 71; break;
					case 217: base = 132; break;
					case 218: base = 232; break;
					case 219: base = 225; break;
					case 220: base = 170; break;
					case 221: base = 90; break;
					case 222: base = 240; break;
					case 223: base = 176; break;
					case 224: base = 42; break;
					case 225: base = 204; break;
					case 226: base = 97; break;
					case 227: base = 165; break;
					case 228: base = 110; break;
					case 229: base = 129; break;
					case 230: base = 180; break;
					case 231: base = 123; break;
					case 232: base = 192; break;
					case 233: base = 68; break;
					case 234: base = 174; break;
					case 235: base = 228; break;
					case 236: base = 10; break;
					case 237: base = 221; break;
					case 238: base = 26; break;
					case 239: base = 137; break;
					case 240: base = 241; break;
					case 241: base = 175; break;
					case 242: base = 233; break;
					case 243: base = 131; break;
					case 244: base = 142; break;
					case 245: base = 58; break;
					case 246: base = 48; break;
					case 247: base = 27; break;
					case 248: base = 207; break;
					case 249: base = 43; break;
					case 250: base = 178; break;
					case 251: base = 143; break;
					case 252: base = 118; break;
					case 253: base = 135; break;
					case 254: base = 173; break;
					default: base = 255; break;
				}
				// Two 8-bit keys come from the seed, the low byte for even positions and the next
				// byte for odd ones, each reduced by base modulo 256; for seed 18160 (0x46F0) and
				// a base of 212, the even key is 240 - 212 = 28 and the odd key is 70 - 212 + 256
				// = 114.
				int evenKey = (seed & 0xff) - base;
				if (evenKey < 0) {
					evenKey += 256;
				}
				int oddKey = ((seed & 0xffff) >>> 8) - base;
				if (oddKey < 0) {
					oddKey += 256;
				}
				// After each character is restored, its key is rotated right by three bits within
				// 8 bits and XORed with the restored character, so each character depends on all
				// earlier ones of the same parity.
				for (int n = 0; n < chars.length; n++) {
					if (n % 2 == 0) {
						chars[n] = (char) (chars[n] ^ evenKey);
						evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[n]) & 0xff;
					} else {
						chars[n] = (char) (chars[n] ^ oddKey);
						oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[n]) & 0xff;
					}
				}
				// Interned and stored, so later calls with the same id return the same instance.
				DECODED_STRINGS[index] = new String(chars).intern();
			}
			return DECODED_STRINGS[index];
		}
	}
}
