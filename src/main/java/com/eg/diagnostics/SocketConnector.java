package com.eg.diagnostics;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * This class is used to connect to the eG agent at a configured host and
 * port, and also to get the output and input stream for writing and reading
 * data to and from the agent.
 */
public final class SocketConnector {

    /**
     * Socket from the latest connect(). closeSocket() and closeOutputStream() act on this one, not
     * on any socket passed in.
     */
    private AgentSocket socket = null;

    public SocketConnector() {

    }

    /**
     * @param useOnlyDefaultPort - not used by this method
     * @param requestedPort - the port of the eG agent to connect to
     * 
     * @return an AgentSocket object (which has methods for getting input and
     *         output streams and for reporting failures)
     */

    final AgentSocket connect(boolean useOnlyDefaultPort, int requestedPort) {

        String logPrefix = "[" + Thread.currentThread().getName() + "]";

        String agentHost = AgentConfig.getAgentIp();
        int socketConnectTimeoutInMs = AgentConfig.getSocketConnectTimeout();

        socket = new AgentSocket();

        try {
            InetAddress addr = InetAddress.getByName(agentHost);
            // Binding to null picks an ephemeral local port and address before the connect.
            socket.bind(null);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            // One-second read timeout. Any blocking read, including the ObjectInputStream header
            // read, fails with SocketTimeoutException after 1000 ms.
            socket.setSoTimeout(1000);
            AppLogger.LOGGER.debug("{}  Trying to connect to {}  at port : {}", logPrefix, addr, requestedPort);
            // The connect timeout comes from config; zero makes Socket.connect wait without limit.
            socket.connect(new InetSocketAddress(addr, requestedPort) , socketConnectTimeoutInMs);
            AppLogger.LOGGER.debug("{}  Connected to {}  at port : {}", logPrefix, addr, requestedPort);
            socket.setValid(true);
        } catch (SocketTimeoutException e) {
        	socket.setValid(false);
            AppLogger.LOGGER.warn("{} Could not establish connection with eG Agent @ {}:{} due to {} ", logPrefix, agentHost, requestedPort, e.getMessage());
        } catch (Exception e) {
            AppLogger.LOGGER.warn("{} Could not establish connection with eG Agent @ {}:{} due to {}", logPrefix, agentHost, requestedPort, e.getMessage());
            socket.setValid(false);
        } finally {
            // Every failure path closes the socket, yet it is still returned, so callers must
            // check isValid().
            if (!socket.isValid()) {
                closeSocket();
            }
        }

        AppLogger.LOGGER.info("{} Is successfully established connection with eG Agent @ {}:{} ? {} ", logPrefix, agentHost, requestedPort, socket.isValid());

        return socket;
    }

    /**
     * 
     * @param agentSocket
     *            socket
     * @param logPrefix
     *            for logging
     * @param port
     *            used
     * @return an ObjectOutputStream useful to write data to the socket or null
     *         if not able to get the stream
     */
    public ObjectOutputStream createObjectOutputStream(Socket agentSocket, String logPrefix, int port) {

        // A null socket gives a null stream, with nothing logged.
        if (agentSocket == null) {
            return null;
        }

        ObjectOutputStream oos = null;

        try {
            // The ObjectOutputStream constructor writes its stream header at once, so it can fail
            // on a broken connection.
            oos = new ObjectOutputStream(agentSocket.getOutputStream());
        } catch (SocketException e) {
            // Only the exact "Socket is closed" message gets the port hint.
            if (e.getMessage().equals("Socket is closed")) {
                AppLogger.LOGGER.warn("{} java.net.SocketException due to {}. Please check the port {} is listening or not ", logPrefix, e.getMessage(), port);
            } else {
                AppLogger.LOGGER.warn("{} java.net.SocketException due to {}", logPrefix, e);
            }
        } catch (Exception e) {
            AppLogger.LOGGER.warn(" Exception due to {} : {} ", logPrefix, e);
        }

        return oos;
    }

    /**
     * 
     * @param agentSocket an agent socket previously created
     * @param invalidateOnError - if true, the socket is marked invalid when the stream cannot be created
     * @param logPrefix for logging
     * @return an ObjectInputStream useful to read data from the socket or null
     *         if not able to get the stream
     */
    public ObjectInputStream createObjectInputStream(AgentSocket agentSocket, boolean invalidateOnError, String logPrefix){
    	ObjectInputStream ois = null;
    	
    	if(agentSocket == null){
    		return null;
    	}
    	
    	try {
			// The ObjectInputStream constructor blocks reading the peer's header. For sockets from
			// connect() that wait is bounded by the one-second read timeout.
			ois = new ObjectInputStream(agentSocket.getInputStream());
		} catch (SocketTimeoutException e) {
			//if an input stream could not be obtained in reasonable time, 
			//then it may be a failure to connect scenario, report the failure
			AppLogger.LOGGER.error("{} java.net.SocketTimeoutException due to {}, eG Agent may be closing the connection", logPrefix, e.getMessage());
			// The socket is left open here; only its valid flag changes, and only when asked.
			if(invalidateOnError){
				agentSocket.setValid(false);
			}
		}catch (Exception e) {
			AppLogger.LOGGER.error("{} Exception while creating ObjectInputStream due to {} ", logPrefix, e);
			if(invalidateOnError){
				agentSocket.setValid(false);
			}
		}
    	
    	return ois;
    }

    /**
     * 
     * @param agentSocket eG Agent socket
     * @param logPrefix for logging
     * @return an ObjectOutputStream useful to write data to the socket or null
     *         if not able to get the stream
     */
	public ObjectOutputStream createOutputStreamIfEnabled(AgentSocket agentSocket, String logPrefix) {
		
		ObjectOutputStream oos = null;
		
		if(agentSocket == null){
			return null;
		}
		
		try {
			// The global streaming-active flag is set true only when a stream is created; every
			// other path sets it false.
			if(AgentConfig.isStreamingEnabled()) {
				oos = new ObjectOutputStream(agentSocket.getOutputStream());
				AgentConfig.setStreamingActive(true);
			} else {
				AgentConfig.setStreamingActive(false);
			}
		} catch (Exception e) {
			AppLogger.LOGGER.warn("{} Not able to get ObjectOutputStream Object {} ", logPrefix, e);
			AgentConfig.setStreamingActive(false);
		}
		
		return oos;
		
	}
    
    /**
     * Closes the socket if the socket object is not null
     * 
     */
    private final void closeSocket() {
        if (socket != null) {
            try {
                // Close errors are swallowed so this can always be called on a failure path.
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    /*
     * Closes the OutputStream that is used for sending the data to eG agent.
     * 
     * @param aOos which ObjectOutputStream to be closed.
     */
    public void closeOutputStream(ObjectOutputStream aOos, String logPrefix) {
        try {
            if (aOos != null) {
                aOos.close();
            }
        } catch (Exception e) {
            AppLogger.LOGGER.error("{} Unable to close ObjectOutputStream due to {} ", logPrefix, e);
        }
        // Closes the connector's socket even when aOos was null or closing it failed.
        closeSocket();
    }
}
