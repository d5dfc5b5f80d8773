package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the app server and its actors send each other. The sender of a service request waits on
 * waitTimeoutLatch until a service instance takes the request up; when it stops waiting it clears
 * isMessageActive, and the request is then dropped.
 */
public class Message
{
    public enum MessageType
    {
        MANAGEMENT_REQUEST,
        MANAGEMENT_RESPONSE,
        SERVICE_REQUEST,
        SERVICE_RESPONSE,
        CATALOG_REQUEST,
        CATALOG_RESPONSE,
        EXCEPTION;

        /** The guard the catalog keeps its loops going on: it always holds. */
        public static boolean isPrimaryState()
        {
            return true;
        }

        /** The guard the catalog stops its loops on: it never holds. */
        public static boolean isSecondaryState()
        {
            return false;
        }
    }

    public MessageType type;
    public Object messageData;
    public CountDownLatch waitTimeoutLatch = new CountDownLatch(1);
    public AtomicBoolean isMessageActive = new AtomicBoolean(true);

    public static Message buildManagementRequest(String folderName, String serviceName, String serviceType,
            ManagementRequest.Resource resource, ManagementRequest.Event event)
    {
        ManagementRequest request = new ManagementRequest();
        request.folderName = folderName;
        request.serviceName = serviceName;
        request.serviceType = serviceType;
        request.resource = resource;
        request.event = event;
        Message message = new Message();
        message.type = MessageType.MANAGEMENT_REQUEST;
        message.messageData = request;
        return message;
    }

    public static Message buildManagementResponse(ManagementResponse.ResponseStatus status, Object response)
    {
        ManagementResponse managementResponse = new ManagementResponse();
        managementResponse.messageResponseStatus = status;
        managementResponse.response = response;
        Message message = new Message();
        message.type = MessageType.MANAGEMENT_RESPONSE;
        message.messageData = managementResponse;
        return message;
    }

    /**
     * A request for the service fqsn, of the given type (SERVICE_REQUEST or CATALOG_REQUEST).
     */
    public static Message buildServiceRequest(String fqsn, Request request, MessageType type)
    {
        ServiceRequest serviceRequest = new ServiceRequest();
        serviceRequest.fqsn = fqsn;
        serviceRequest.request = request;
        Message message = new Message();
        message.type = type;
        message.messageData = serviceRequest;
        return message;
    }
}
