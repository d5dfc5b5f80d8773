/*
 * Routes messages to a set of per-service child actors under Akka. Catalog requests go to one
 * catalog child, and service requests go to the child registered under a fully qualified service
 * name. Management requests create, stop or query those children. The name-to-child map is created
 * in preStart and filled in two ways: by INITIALIZE for each started service whose provider
 * matches, when the site is ready, or by START for one service. STOP or shutdown empties it. Log
 * texts and match names come from decodeString, which unmasks a static table on first use and
 * caches the result.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Akka hands this actor one message at a time, so its callbacks can read and change serviceActors
 * and catalogActor without locking.
 */
public class ServicesManagerActor extends UntypedActor {
  /**
   * Children keyed by the string from ServiceNameBuilder.buildFQServiceName(folder, name, type).
   * The map is null until preStart. Both creation paths check containsKey first, so each key maps
   * to at most one child.
   */
  private Map<String,ActorRef> serviceActors = null;
  /**
   * The one catalog child, created in preStart. Every CATALOG_REQUEST is forwarded to it with the
   * asker as sender, and aroundPostStop stops it.
   */
  private ActorRef catalogActor;
  private static final Logger logger;
  /**
   * Masked parts filled by the static block: eleven slots, which decodeString reads by index 0 to
   * 10.
   */
  private static final String[] encodedStrings;
  /**
   * Lazy cache of unmasked results, one per encodedStrings slot. A slot stays null until its first
   * decodeString call.
   */
  private static final String[] decodedStrings;

  static {
    // two blocks of length-prefixed parts, each part xor-masked with its block's key
    String[] strings = new String[11];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // Length of the first part of the first block. Each later part takes its length from the char
    // stored just before it.
    int partLength = 41;
    // XORed with each position mask. For example, with key 4 the effective mask is 4 ^ 2 = 6 at
    // position 0 and 4 ^ 105 = 109 at position 1.
    int blockKey = 4;
    boolean lastBlock = false;
    // Starts at -1 because the loop increments first, so the first part begins at index 0.
    int pos = -1;
    while (true) {
      pos++;
      // With no data at all, every slot gets an empty string and the loop ends, so no
      // encodedStrings entry is left null.
      if (dataLength == 0) { java.util.Arrays.fill(strings, ""); break; }
      char[] chars = data.substring(pos, pos + partLength).toCharArray();
      int n = 0;
      do {
        int mask;
        // The seven position masks repeat, so char 7 uses the same mask as char 0, char 8 the same
        // as char 1, and so on.
        switch (n % 7) {
        case 0:
          mask = 2;
          break;
        case 1:
          mask = 105;
          break;
        case 2:
          mask = 89;
          break;
        case 3:
          mask = 28;
          break;
        case 4:
          mask = 76;
          break;
        case 5:
          mask = 73;
          break;
        default:
          mask = 11;
          break;
        }
        chars[n] = (char) (chars[n] ^ (blockKey ^ mask));
        n++;
      } while (n < chars.length);
      // Parts are stored in the order met, so slot numbers follow the part order across both
      // blocks.
      strings[count++] = new String(chars).intern();
      pos += partLength;
      // When more data follows, the char at pos holds the next part's length, and the pos++ at the
      // loop top then skips that char. Example: after a 41-char first part, pos is 41, char 41
      // gives the next length, and that part starts at 42.
      if (pos < dataLength) {
        partLength = data.charAt(pos);
        continue;
      }
      // The second block has been consumed, so the table is complete.
      if (lastBlock) {
        break;
      }
      // Switch to the second block, which has its own first length of 26 and key of 40. Resetting
      // pos to -1 makes it start at index 0 again.
      lastBlock = true;
      data = "";
      dataLength = data.length();
      partLength = 26;
      blockKey = 40;
      pos = -1;
    }
    encodedStrings = strings;
    decodedStrings = new String[11];
    // One logger for the whole class, built from PathFinder's default log, etc and stats
    // directories.
    logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());
  }

  /**
   * Akka runs this before delivering any message, so onReceive can rely on catalogActor and
   * serviceActors being set.
   */
  @Override
  public void preStart() throws Exception {
    logger.debug(decodeString(14307, 31172));
    // Created as a child of this actor, so its lifetime is bound to this actor's context.
    this.catalogActor = this.getContext().actorOf(Props.create(ESRICatalogServerActor.class));
    this.serviceActors = new HashMap<String,ActorRef>();
  }

  /**
   * Overrides the Akka hook around postStop. It stops the catalog child at once and drops every
   * map entry.
   */
  @Override
  public void aroundPostStop() {
    logger.debug(decodeString(14308, 8621));
    this.context().stop(this.catalogActor);
    // Only references are dropped here. The service children are children of this actor's context,
    // and Akka stops every child of a stopping actor.
    this.serviceActors.clear();
  }

  /**
   * Dispatches on message.type. Replies go to getSender(), or forwards keep the original sender,
   * so a child answers the asker directly. Any exception becomes an EXCEPTION reply and is then
   * rethrown.
   */
  @Override
  public void onReceive(Object msg) throws Exception {
    // Non-Message objects are dropped without a reply.
    if (!(msg instanceof Message)) {
      return;
    }
    try {
      Message message = (Message)msg;
      switch (message.type) {
      case CATALOG_REQUEST: {
        // Passing getSender() instead of getSelf() makes the catalog child reply straight to the
        // asker.
        this.catalogActor.tell(message, this.getSender());
        break;
      }
      case SERVICE_REQUEST: {
        ServiceRequest request = (ServiceRequest)message.messageData;
        String fqsn = request.fqsn;
        // Only services registered by INITIALIZE or START can be reached. Any other name gets the
        // not-found reply.
        if (this.serviceActors.containsKey(fqsn)) {
          this.serviceActors.get(fqsn).tell(message, this.getSender());
        } else {
          // reply with service not found message
          this.replyServiceNotFound(message);
        }
        break;
      }
      case MANAGEMENT_REQUEST: {
        ManagementRequest request = (ManagementRequest)message.messageData;
        String folder = request.folderName;
        String serviceName = request.serviceName;
        String serviceType = request.serviceType;
        // Built once from the request fields. The SERVICE branch uses it for lookups, while the
        // INITIALIZE loop reuses the variable for each service it walks.
        String fqsn = ServiceNameBuilder.buildFQServiceName(folder, serviceName, serviceType);
        ManagementRequest.Resource resource = request.resource;
        ManagementRequest.Event event = request.event;
        // Set on Logger before any branch logs, so it applies to the whole management request.
        Logger.setRequestID(request.requestID);
        if (resource == ManagementRequest.Resource.SERVICES_MANAGER) {
          if (event == ManagementRequest.Event.INITIALIZE) {
            SiteManager siteManager = SiteManager.getInstance();
            // only if site is ready
            if (siteManager.isSiteReady()) {
              // Reached only when the site reports ready. Otherwise no children are created, yet
              // the SUCCEEDED reply below is still sent.
              ServiceManager serviceManager = siteManager.getServiceManager();
              Folder[] allFolders = serviceManager.getAllFolders();
              // Walks every folder, then every service in that folder, so one INITIALIZE covers
              // the whole site.
              for (Folder aFolder : allFolders) {
                Service[] services = serviceManager.getAllServices(aFolder.getName());
                for (Service aSvcConfig : services) {
                  // Only services configured as STARTED with a provider equal, ignoring case, to
                  // one of two decoded names get a child.
                  if (aSvcConfig.getConfiguredState() == State.STARTED && (
                    aSvcConfig.getProvider().equalsIgnoreCase(decodeString(14304, 7388))
                        || aSvcConfig.getProvider().equalsIgnoreCase(decodeString(14317, -17015))))

                  {
                    // Recomputed per service from its own folder, name and type, so the key
                    // matches what SERVICE_REQUEST lookups build.
                    fqsn = ServiceNameBuilder.buildFQServiceName(aFolder.getName(), aSvcConfig.getName(),
                        aSvcConfig.getType());
                    // Skipping names already present makes a repeated INITIALIZE add only new
                    // services and keep existing children.
                    if (!this.serviceActors.containsKey(fqsn)) {
                      logger.debug(decodeString(14319, -15499) + fqsn + "");
                      ActorRef svcActor = null;
                      // Type compared case-insensitively to a decoded name. A match gets
                      // GPServiceActor, and every other type gets GenericServiceActor, each built
                      // with folder, name and type as constructor arguments.
                      if (aSvcConfig.getType().equalsIgnoreCase(decodeString(14309, -1711))) {
                        svcActor = this.getContext().actorOf(Props.create(GPServiceActor.class,
                            new Object[] { aFolder.getName(), aSvcConfig.getName(), aSvcConfig.getType() }));
                      } else {
                        svcActor = this.getContext().actorOf(Props.create(GenericServiceActor.class,
                            new Object[] { aFolder.getName(), aSvcConfig.getName(), aSvcConfig.getType() }));
                      }
                      // Only a non-null reference is registered, so the map never holds null
                      // values.
                      if (svcActor != null) {
                        this.serviceActors.put(fqsn, svcActor);
                      }
                    }
                  }
                }
              }
            }
            // Success is reported even if the site was not ready or nothing new was created.
            Message response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
            this.getSender().tell(response, this.getSelf());
          }
          // Answers SUCCEEDED without touching the site or the map.
          if (event == ManagementRequest.Event.INITIALIZE_TEST) {
            Message response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
            this.getSender().tell(response, this.getSelf());
          }

          // Stops every registered service child and empties the map. The catalog child stays
          // alive, so CATALOG_REQUEST still works after STOP.
          if( event == ManagementRequest.Event.STOP) {
            logger.debug(decodeString(14311, -24410));
            for (ActorRef svcActor : this.serviceActors.values()) {
              this.context().stop(svcActor);
            }
            this.serviceActors.clear();
            Message response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
            this.getSender().tell(response, this.getSelf());
          }
          // Any other event on this resource is answered as not found, which also releases the
          // caller's latch.
          if( event != ManagementRequest.Event.STOP && event != ManagementRequest.Event.INITIALIZE
              && event != ManagementRequest.Event.INITIALIZE_TEST) {
          this.replyServiceNotFound(message);
          }
        }
        else if( resource == ManagementRequest.Resource.SERVICE ) {
          // START registers a single service. It uses the same provider and type rules as
          // INITIALIZE but does not check that the site is ready.
          if( event == ManagementRequest.Event.START ) {
          // May return null for an unknown service. The null check below then skips creation, but
          // SUCCEEDED is still sent.
          Service service = SiteManager.getInstance().getServiceManager().getService(folder, serviceName, serviceType);
          if (service != null
              && (service.getProvider().equalsIgnoreCase(decodeString(14306, -10164))
              ||
              service.getProvider().equalsIgnoreCase(decodeString(14310, 11283))
              ))

          {
            // Logged before the duplicate check, so it appears even when a child already exists.
            logger.debug(decodeString(14318, 8997) + fqsn + "");
            // An existing child for this name is kept, so a repeated START creates no second
            // actor.
            if (!this.serviceActors.containsKey(fqsn)) {
              ActorRef svcActor = null;
              if (serviceType.equalsIgnoreCase(decodeString(14305, -31911))) {
                svcActor = this.getContext().actorOf(
                    Props.create(GPServiceActor.class, new Object[] { folder, serviceName, serviceType }));
              } else {
                svcActor = this.getContext().actorOf(
                    Props.create(GenericServiceActor.class, new Object[] { folder, serviceName, serviceType }));
              }
              if (svcActor != null) {
                this.serviceActors.put(fqsn, svcActor);
              }
            }
          }
          // Sent whether or not a child was created.
          Message response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
          this.getSender().tell(response, this.getSelf());
        }
        else if( event == ManagementRequest.Event.STOP && this.serviceActors.containsKey(fqsn) ) {
          this.context().stop(this.serviceActors.get(fqsn));
          this.serviceActors.remove(fqsn);
          Message response = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, null);
          this.getSender().tell(response, this.getSelf());
        }
        else if( event == ManagementRequest.Event.STATS && this.serviceActors.containsKey(fqsn) ) {
          this.serviceActors.get(fqsn).tell(msg, this.getSender());
        }
        else {
          this.replyServiceNotFound(message);
        }
        }
        else {
          // Resources other than SERVICES_MANAGER and SERVICE are answered as not found.
          this.replyServiceNotFound(message);
        }
      break;
      }
      // The exception is only logged. No reply is sent and the map is left unchanged.
      case EXCEPTION: {
        Exception e = (Exception)message.messageData;
        logger.debug(e);
        break;
      }
      default:
        // do nothing
        break;
      }
    } catch (Exception e) {
      // answer the asker with the failure: else it waits out its whole ask timeout (an hour for INITIALIZE)
      Message failure = new Message();
      // Sent before rethrowing, because once the exception leaves onReceive this message's
      // handling is over.
      failure.type = Message.MessageType.EXCEPTION;
      failure.messageData = e;
      this.getSender().tell(failure, this.getSelf());
      // Rethrowing hands the failure to this actor's Akka supervisor, whose strategy decides what
      // happens to the actor next.
      throw e;
    }
  }

  /**
   * Releases the caller's wait latch and replies with a service not found exception.
   */
  private void replyServiceNotFound(Message message) {
    // A null waitTimeoutLatch throws here. Inside onReceive, that exception is caught and sent to
    // the asker as an EXCEPTION reply. In this class only this method counts the latch down, and
    // the success replies leave it unchanged.
    message.waitTimeoutLatch.countDown();
    // reply with service not found message
    Message exceptionMsg = new Message();
    exceptionMsg.type = Message.MessageType.EXCEPTION;
    // The reply carries a plain Exception whose text comes from AgsadminLogCode.SERVICE_NOT_FOUND.
    exceptionMsg.messageData = new Exception(AgsadminLogCode.SERVICE_NOT_FOUND.message());
    this.getSender().tell(exceptionMsg, this.getSelf());
  }

  /**
   * Unmasks one encodedStrings slot. The slot number comes from i, and two 8-bit running keys come
   * from j and the slot's first char. The result is cached, so each slot is unmasked at most once.
   */
  private static String decodeString(int i, int j) {
    // Slot number is i XORed with 0x37e7. For example, 14307 ^ 14311 = 4 and 14317 ^ 14311 = 10.
    // The calls here use slots 0 to 10, which fit the eleven-entry arrays.
    int i1 = (char) (i ^ 0x37e7) & 0xffff;
    // The cache hit path skips all work. Two threads may both fill an empty slot, each writing an
    // interned string.
    if (decodedStrings[i1] == null) {
      char[] ac = encodedStrings[i1].toCharArray();
      // An empty part returns at once and is never cached, so each call for that slot repeats this
      // check.
      if (ac.length == 0) return "";
      int k;
      // The table value k is picked by the low byte of the still-masked first char. Cases 0 to 254
      // are listed, so the default serves only 255.
      switch (ac[0] & 0xff) {
      case 0: {
        k = 0xc9;
        break;
      }
      case 1: {
        k = 0xe0;
        break;
      }
      case 2: {
        k = 0x46;
        break;
      }
      case 3: {
        k = 0x87;
        break;
      }
      case 4: {
        k = 0xb;
        break;
      }
      case 5: {
        k = 0xc1;
        break;
      }
      case 6: {
        k = 0xad;
        break;
      }
      case 7: {
        k = 0x9d;
        break;
      }
      case 8: {
        k = 0xf4;
        break;
      }
      case 9: {
        k = 0x55;
        break;
      }
      case 10: {
        k = 0xe2;
        break;
      }
      case 11: {
        k = 0xa8;
        break;
      }
      case 12: {
        k = 0xc6;
        break;
      }
      case 13: {
        k = 0xe5;
        break;
      }
      case 14: {
        k = 0x18;
        break;
      }
      case 15: {
        k = 0xd6;
        break;
      }
      case 16: {
        k = 0x23;
        break;
      }
      case 17: {
        k = 0x29;
        break;
      }
      case 18: {
        k = 0x7e;
        break;
      }
      case 19: {
        k = 0xd5;
        break;
      }
      case 20: {
        k = 0xd9;
        break;
      }
      case 21: {
        k = 0x68;
        break;
      }
      case 22: {
        k = 0x4c;
        break;
      }
      case 23: {
        k = 0xf1;
        break;
      }
      case 24: {
        k = 0xd;
        break;
      }
      case 25: {
        k = 0x2b;
        break;
      }
      case 26: {
        k = 0;
        break;
      }
      case 27: {
        k = 0x40;
        break;
      }
      case 28: {
        k = 0xe9;
        break;
      }
      case 29: {
        k = 0x80;
        break;
      }
      case 30: {
        k = 0x9a;
        break;
      }
      case 31: {
        k = 0x10;
        break;
      }
      case 32: {
        k = 0x2d;
        break;
      }
      case 33: {
        k = 0x49;
        break;
      }
      case 34: {
        k = 0x84;
        break;
      }
      case 35: {
        k = 0x5f;
        break;
      }
      case 36: {
        k = 0xf6;
        break;
      }
      case 37: {
        k = 0xa2;
        break;
      }
      case 38: {
        k = 0x8b;
        break;
      }
      case 39: {
        k = 0xb1;
        break;
      }
      case 40: {
        k = 0xe3;
        break;
      }
      case 41: {
        k = 0xdc;
        break;
      }
      case 42: {
        k = 0xea;
        break;
      }
      case 43: {
        k = 0xfb;
        break;
      }
      case 44: {
        k = 0xd1;
        break;
      }
      case 45: {
        k = 0x4a;
        break;
      }
      case 46: {
        k = 0xf8;
        break;
      }
      case 47: {
        k = 0x9e;
        break;
      }
      case 48: {
        k = 0x1c;
        break;
      }
      case 49: {
        k = 0x3f;
        break;
      }
      case 50: {
        k = 0x30;
        break;
      }
      case 51: {
        k = 0x32;
        break;
      }
      case 52: {
        k = 0x1f;
        break;
      }
      case 53: {
        k = 0xa3;
        break;
      }
      case 54: {
        k = 0x53;
        break;
      }
      case 55: {
        k = 0x60;
        break;
      }
      case 56: {
        k = 0xac;
        break;
      }
      case 57: {
        k = 0x3a;
        break;
      }
      case 58: {
        k = 0x7b;
        break;
      }
      case 59: {
        k = 0x42;
        break;
      }
      case 60: {
        k = 0xf5;
        break;
      }
      case 61: {
        k = 0x48;
        break;
      }
      case 62: {
        k = 5;
        break;
      }
      case 63: {
        k = 0x5d;
        break;
      }
      case 64: {
        k = 0xb4;
        break;
      }
      case 65: {
        k = 0xdf;
        break;
      }
      case 66: {
        k = 0x47;
        break;
      }
      case 67: {
        k = 0x96;
        break;
      }
      case 68: {
        k = 0xa;
        break;
      }
      case 69: {
        k = 0x76;
        break;
      }
      case 70: {
        k = 0x82;
        break;
      }
      case 71: {
        k = 0x56;
        break;
      }
      case 72: {
        k = 0x4d;
        break;
      }
      case 73: {
        k = 0xa0;
        break;
      }
      case 74: {
        k = 0xc8;
        break;
      }
      case 75: {
        k = 0xf7;
        break;
      }
      case 76: {
        k = 0xfa;
        break;
      }
      case 77: {
        k = 0xc3;
        break;
      }
      case 78: {
        k = 0xd0;
        break;
      }
      case 79: {
        k = 0x6f;
        break;
      }
      case 80: {
        k = 0x5b;
        break;
      }
      case 81: {
        k = 0xcb;
        break;
      }
      case 82: {
        k = 0xf3;
        break;
      }
      case 83: {
        k = 7;
        break;
      }
      case 84: {
        k = 0x5e;
        break;
      }
      case 85: {
        k = 0x57;
        break;
      }
      case 86: {
        k = 0xab;
        break;
      }
      case 87: {
        k = 0x61;
        break;
      }
      case 88: {
        k = 4;
        break;
      }
      case 89: {
        k = 0xa5;
        break;
      }
      case 90: {
        k = 0xec;
        break;
      }
      case 91: {
        k = 0xc4;
        break;
      }
      case 92: {
        k = 0x37;
        break;
      }
      case 93: {
        k = 0x44;
        break;
      }
      case 94: {
        k = 0xb3;
        break;
      }
      case 95: {
        k = 0x12;
        break;
      }
      case 96: {
        k = 0x3c;
        break;
      }
      case 97: {
        k = 0xaa;
        break;
      }
      case 98: {
        k = 0x1e;
        break;
      }
      case 99: {
        k = 0x6d;
        break;
      }
      case 100: {
        k = 0x2e;
        break;
      }
      case 101: {
        k = 0x2a;
        break;
      }
      case 102: {
        k = 0x70;
        break;
      }
      case 103: {
        k = 0x43;
        break;
      }
      case 104: {
        k = 0xe4;
        break;
      }
      case 105: {
        k = 0xc5;
        break;
      }
      case 106: {
        k = 0xc;
        break;
      }
      case 107: {
        k = 0x4e;
        break;
      }
      case 108: {
        k = 0x95;
        break;
      }
      case 109: {
        k = 0xe1;
        break;
      }
      case 110: {
        k = 0x5a;
        break;
      }
      case 111: {
        k = 0x88;
        break;
      }
      case 112: {
        k = 0xb9;
        break;
      }
      case 113: {
        k = 0xb8;
        break;
      }
      case 114: {
        k = 0x73;
        break;
      }
      case 115: {
        k = 0xb0;
        break;
      }
      case 116: {
        k = 0xca;
        break;
      }
      case 117: {
        k = 0x7a;
        break;
      }
      case 118: {
        k = 0x22;
        break;
      }
      case 119: {
        k = 2;
        break;
      }
      case 120: {
        k = 0xf0;
        break;
      }
      case 121: {
        k = 0x11;
        break;
      }
      case 122: {
        k = 0xcc;
        break;
      }
      case 123: {
        k = 0x2c;
        break;
      }
      case 124: {
        k = 0xf;
        break;
      }
      case 125: {
        k = 0xce;
        break;
      }
      case 126: {
        k = 0x97;
        break;
      }
      case 127: {
        k = 0xe;
        break;
      }
      case 128: {
        k = 0x7d;
        break;
      }
      case 129: {
        k = 0xae;
        break;
      }
      case 130: {
        k = 0xfc;
        break;
      }
      case 131: {
        k = 0x13;
        break;
      }
      case 132: {
        k = 0x62;
        break;
      }
      case 133: {
        k = 0x3d;
        break;
      }
      case 134: {
        k = 0x31;
        break;
      }
      case 135: {
        k = 0xba;
        break;
      }
      case 136: {
        k = 0x93;
        break;
      }
      case 137: {
        k = 0x94;
        break;
      }
      case 138: {
        k = 0x90;
        break;
      }
      case 139: {
        k = 0x65;
        break;
      }
      case 140: {
        k = 0x72;
        break;
      }
      case 141: {
        k = 0xb6;
        break;
      }
      case 142: {
        k = 0x15;
        break;
      }
      case 143: {
        k = 0xcd;
        break;
      }
      case 144: {
        k = 0x33;
        break;
      }
      case 145: {
        k = 0xde;
        break;
      }
      case 146: {
        k = 0xf9;
        break;
      }
      case 147: {
        k = 0xeb;
        break;
      }
      case 148: {
        k = 0xd8;
        break;
      }
      case 149: {
        k = 0xc0;
        break;
      }
      case 150: {
        k = 0x7c;
        break;
      }
      case 151: {
        k = 0x6e;
        break;
      }
      case 152: {
        k = 0x4f;
        break;
      }
      case 153: {
        k = 0xa6;
        break;
      }
      case 154: {
        k = 0xee;
        break;
      }
      case 155: {
        k = 0x16;
        break;
      }
      case 156: {
        k = 0x9f;
        break;
      }
      case 157: {
        k = 0xa7;
        break;
      }
      case 158: {
        k = 0x24;
        break;
      }
      case 159: {
        k = 0x27;
        break;
      }
      case 160: {
        k = 0x50;
        break;
      }
      case 161: {
        k = 0x34;
        break;
      }
      case 162: {
        k = 0x75;
        break;
      }
      case 163: {
        k = 0x45;
        break;
      }
      case 164: {
        k = 0x6b;
        break;
      }
      case 165: {
        k = 0xbf;
        break;
      }
      case 166: {
        k = 0xfe;
        break;
      }
      case 167: {
        k = 0x14;
        break;
      }
      case 168: {
        k = 0x8c;
        break;
      }
      case 169: {
        k = 0xa9;
        break;
      }
      case 170: {
        k = 0x64;
        break;
      }
      case 171: {
        k = 0xa4;
        break;
      }
      case 172: {
        k = 0x6c;
        break;
      }
      case 173: {
        k = 0x3e;
        break;
      }
      case 174: {
        k = 0x67;
        break;
      }
      case 175: {
        k = 0xaf;
        break;
      }
      case 176: {
        k = 0x74;
        break;
      }
      case 177: {
        k = 0xda;
        break;
      }
      case 178: {
        k = 0x4b;
        break;
      }
      case 179: {
        k = 0xb5;
        break;
      }
      case 180: {
        k = 0xa1;
        break;
      }
      case 181: {
        k = 0xbd;
        break;
      }
      case 182: {
        k = 0x86;
        break;
      }
      case 183: {
        k = 0x79;
        break;
      }
      case 184: {
        k = 3;
        break;
      }
      case 185: {
        k = 0x89;
        break;
      }
      case 186: {
        k = 0x91;
        break;
      }
      case 187: {
        k = 9;
        break;
      }
      case 188: {
        k = 0x81;
        break;
      }
      case 189: {
        k = 0x83;
        break;
      }
      case 190: {
        k = 0xd4;
        break;
      }
      case 191: {
        k = 0xc7;
        break;
      }
      case 192: {
        k = 0x78;
        break;
      }
      case 193: {
        k = 0x1b;
        break;
      }
      case 194: {
        k = 0xbb;
        break;
      }
      case 195: {
        k = 0x59;
        break;
      }
      case 196: {
        k = 8;
        break;
      }
      case 197: {
        k = 0x26;
        break;
      }
      case 198: {
        k = 0x20;
        break;
      }
      case 199: {
        k = 0x1a;
        break;
      }
      case 200: {
        k = 0xed;
        break;
      }
      case 201: {
        k = 0x52;
        break;
      }
      case 202: {
        k = 0x98;
        break;
      }
      case 203: {
        k = 0x36;
        break;
      }
      case 204: {
        k = 0x5c;
        break;
      }
      case 205: {
        k = 0x8a;
        break;
      }
      case 206: {
        k = 0xb2;
        break;
      }
      case 207: {
        k = 0xbc;
        break;
      }
      case 208: {
        k = 0xd7;
        break;
      }
      case 209: {
        k = 0xf2;
        break;
      }
      case 210: {
        k = 0xdd;
        break;
      }
      case 211: {
        k = 0x92;
        break;
      }
      case 212: {
        k = 0xdb;
        break;
      }
      case 213: {
        k = 0x66;
        break;
      }
      case 214: {
        k = 0xbe;
        break;
      }
      case 215: {
        k = 0xe7;
        break;
      }
      case 216: {
        k = 0x2f;
        break;
      }
      case 217: {
        k = 0x77;
        break;
      }
      case 218: {
        k = 0x41;
        break;
      }
      case 219: {
        k = 0x63;
        break;
      }
      case 220: {
        k = 0x28;
        break;
      }
      case 221: {
        k = 0xfd;
        break;
      }
      case 222: {
        k = 0x1d;
        break;
      }
      case 223: {
        k = 0x69;
        break;
      }
      case 224: {
        k = 0x3b;
        break;
      }
      case 225: {
        k = 0x54;
        break;
      }
      case 226: {
        k = 0x19;
        break;
      }
      case 227: {
        k = 0xd3;
        break;
      }
      case 228: {
        k = 0x71;
        break;
      }
      case 229: {
        k = 0xff;
        break;
      }
      case 230: {
        k = 0x9c;
        break;
      }
      case 231: {
        k = 0x99;
        break;
      }
      case 232: {
        k = 0xb7;
        break;
      }
      case 233: {
        k = 0x58;
        break;
      }
      case 234: {
        k = 0x25;
        break;
      }
      case 235: {
        k = 0x35;
        break;
      }
      case 236: {
        k = 0x8f;
        break;
      }
      case 237: {
        k = 0x21;
        break;
      }
      case 238: {
        k = 0xd2;
        break;
      }
      case 239: {
        k = 0xef;
        break;
      }
      case 240: {
        k = 0x85;
        break;
      }
      case 241: {
        k = 0x7f;
        break;
      }
      case 242: {
        k = 0x17;
        break;
      }
      case 243: {
        k = 0xe6;
        break;
      }
      case 244: {
        k = 0x39;
        break;
      }
      case 245: {
        k = 0x8e;
        break;
      }
      case 246: {
        k = 0x51;
        break;
      }
      case 247: {
        k = 6;
        break;
      }
      case 248: {
        k = 0x38;
        break;
      }
      case 249: {
        k = 0xc2;
        break;
      }
      case 250: {
        k = 0x9b;
        break;
      }
      case 251: {
        k = 0xe8;
        break;
      }
      case 252: {
        k = 0x6a;
        break;
      }
      case 253: {
        k = 1;
        break;
      }
      case 254: {
        k = 0x8d;
        break;
      }
      default: {
        k = 0xcf;
        break;
      }
      }
      // The even-position key is j's low byte minus k, wrapped into 0 to 255. Example: j = 31172
      // is 0x79C4, so the low byte is 196. With k = 0x10 this gives 180.
      int l = (j & 0xff) - k;
      if (l < 0) {
        l += 256;
      }
      // The odd-position key is j's second byte minus k, wrapped. Masking with 0xffff first lets
      // negative j work: -17015 & 0xffff is 0xBD89, giving 189 here and 137 above. With k = 0xcf
      // these wrap to 238 and 186.
      int i2 = ((j & 0xffff) >>> 8) - k;
      if (i2 < 0) {
        i2 += 256;
      }
      // Even and odd positions use separate keys. Each key moves forward only on its own
      // positions, so the two chains never mix.
      for (int j2 = 0; j2 < ac.length; j2++) {
        if (j2 % 2 == 0) {
          ac[j2] = (char) (ac[j2] ^ l);
          // The key is rotated right by 3 within 8 bits, then XORed with the char just unmasked
          // and cut back to 8 bits. Example: 180 (10110100) rotates to 150 (10010110) before the
          // XOR.
          l = (l >>> 3 | l << 5) ^ ac[j2];
          l &= 0xff;
        } else {
          ac[j2] = (char) (ac[j2] ^ i2);
          i2 = (i2 >>> 3 | i2 << 5) ^ ac[j2];
          i2 &= 0xff;
        }
      }
      // Interned so that every caller gets the same String instance for a slot.
      decodedStrings[i1] = new String(ac).intern();
    }
    return decodedStrings[i1];
  }
}
