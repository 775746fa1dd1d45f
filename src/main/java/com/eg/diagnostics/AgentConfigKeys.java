package com.eg.diagnostics;

/**
 * Contains key constants used for the agent configuration.
 */
public class AgentConfigKeys {

    /**
     * Prefix string used with agent acknowledgements.
     */
    public static final String ACK_PREFIX = "ACK4BTM_";

    /**
     * Five-character separator with no regex metacharacters, so String.split can take it as is.
     */
    public static final String DELIMITER = "!;-;!";

    // get application guid and node id
    public static final String COMPONENT_GUID = "COMPONENT_GUID";

    public static final String NODE_ID = "NODE_ID";

    // get agent ip and port information
    public static final String AGENT_IP = "AGENT_IP";

    public static final String AGENT_PORT = "AGENT_PORT";

    // get application name
    public static final String APPLICATION_NAME = "APPLICATION_NAME";

    // get tier name
    public static final String TIER_NAME = "TIER_NAME";

    // get auto naming
    public static final String AUTO_NAMING = "AUTO_NAMING";

    /**
     * Unlike the key constants around it, this and DEFAULT_TIER_NAME hold values, not property
     * names.
     */
    public static final String DEFAULT_APPLICATION_NAME = "MyApp";

    public static final String DEFAULT_TIER_NAME = "MyTier";

    // get port order if push to agent failed.
    public static final String AGENT_PORT_ORDER = "AGENT_PORT_ORDER";

    public static final String AGENT_SOCKET_TIMEOUT = "AGENT_SOCKET_TIMEOUT";

    public static final String PUSH_TO_AGENT_MODE = "PUSH_TO_AGENT_MODE";

    public static final String BACKWARD_COMPATIBILITY_CHECK = "BACKWARD_COMPATIBILITY_CHECK";
}
