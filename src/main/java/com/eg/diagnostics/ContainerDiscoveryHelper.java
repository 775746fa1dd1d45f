package com.eg.diagnostics;

import java.util.HashMap;

/**
 * Helper thread that discovers the IP address of the host machine the Docker
 * container is running on and stores it in the agent configuration.
 */
public class ContainerDiscoveryHelper extends Thread {

	/**
	 * Written by the discovery thread and read by the polling caller.
	 */
	private volatile boolean finished;

	private volatile boolean success;

	/**
	 * <p>
	 * Simple constructor that starts the thread.
	 * </p>
	 */
	public ContainerDiscoveryHelper() {
		setName("eG_BTM_ContainerDiscoveryHelperThread");
		setDaemon(true);
		finished = false;
		success = false;
		// Starting in the constructor means every new instance runs discovery at once. As a daemon
		// thread, it does not keep the JVM alive.
		start();
	}

	/**
	 * <p>
	 * Returns true if the discovery operation is completed.
	 * </p>
	 *
	 * @return True if completed processing its request.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * <p>
	 * Returns true if the operation is completed successfully.
	 * </p>
	 *
	 * @return True if the operation is completed successfully.
	 */
	public boolean isSuccess() {
		return success;
	}

	@Override
	public void run() {
		try {
			boolean isDocker = ContainerUtils.isRunningInDocker();
			AppLogger.LOGGER.info("Is eG BTM Running on DOCKER Container? {}", isDocker);
			// AGENT_IP is stored only inside a container and only when a non-empty address was
			// found.
			if (isDocker) {
				String agentIp = ContainerUtils.getDockerHostIp();
				AppLogger.LOGGER.info("Found DOCKER Host IP Address {}",  agentIp);
				if (agentIp != null && agentIp.length() > 0) {
					HashMap<String, String> agentIpProp = new HashMap<>();
					agentIpProp.put("AGENT_IP", agentIp);
					// Store the captured IP address
					AgentConfig.storeProperties(agentIpProp);
					AppLogger.LOGGER.info("DOCKER Host IP Address Stored into config.props");
				}
			}
			// Success is set even when no container or address was found. It only means no
			// exception occurred.
			success = true;
			finished = true;
			Thread.sleep(5);
		} catch (InterruptedException ignore) {
			// An interrupt during the final sleep comes after success was already set, so success
			// stays true.
			finished = true;
		} catch (Exception ex) {
			AppLogger.LOGGER.warn( "DOCKER Disoovery Failure due to ", ex);
			finished = true;
			success = false;
		}
	}

}
