package com.esri.arcgis.discovery.nodeagent;

/**
 * A failure of the node agent or of one of its plug-ins.
 */
public class NodeAgentException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NodeAgentException(String message)
    {
        super(message);
    }

    public NodeAgentException(Throwable cause)
    {
        super(cause);
    }
}
