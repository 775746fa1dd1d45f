/*
 * Detects whether the process runs in a Docker container and finds container and host IPv4
 * addresses. Detection searches /proc/1/cgroup for the word docker. Addresses come from shell
 * commands run through /bin/sh, where the first output line is kept only if it is a dotted IPv4
 * address. discoverDockerHost starts ContainerDiscoveryHelper, whose thread calls
 * isRunningInDocker and getDockerHostIp and stores AGENT_IP, then waits a bounded time for it. The
 * OS flags are set once at class load from os.name.
 */
package com.eg.diagnostics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContainerUtils {

	private static final String DOCKER_MARKER = "docker";
	private static final String CGROUP_PATH = "/proc/1/cgroup";
	private static final String HOSTNAME_PATH = "/etc/hostname";
	static String osName = System.getProperty("os.name").toLowerCase();
	static boolean isWindows = false;
	static boolean isSolaris = false;
	static boolean isLinux = false;
	static boolean isAix = false;
	static boolean isHpUx = false;
	static {
		try {
			// The flags come from the lower-cased os.name, and within this class only isWindows is
			// read, in readFile.
			isWindows = ((osName.startsWith("windows") && osName.indexOf("windows") >= 0)
					? true : false);
			isSolaris = (osName.indexOf("sun") >= 0 ? true : false);
			isLinux = (osName.indexOf("linux") >= 0 ? true : false);
			isAix = (osName.indexOf("aix") >= 0 ? true : false);
			isHpUx = (osName.indexOf("hp-ux") >= 0 ? true : false);
			AppLogger.LOGGER.info("OS name : {}", osName);
			AppLogger.LOGGER.info("isWindows : {}", isWindows);
			AppLogger.LOGGER.info("isLinux : {}", isLinux);
			AppLogger.LOGGER.info("isAIX : {}", isAix);
			AppLogger.LOGGER.info("isHpUx : {}", isHpUx);
		} catch (Exception e) {
		}
	}

	private ContainerUtils() {
	}

	/**
	 * Each line is returned ending in "\n". A missing or unreadable file gives "" or the lines
	 * read before the error, never null.
	 */
	private static String readFile(String path) {
		StringBuilder string = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(path));

			String line;
			while ((line = in.readLine()) != null) {
				string.append(line).append("\n");
			}
		} catch (FileNotFoundException e) {
			// A missing file is expected on Windows, so it is not logged there
			if (!isWindows) {
				AppLogger.LOGGER.info(" Unable to locate : {}", path);
			}
		} catch (Exception e) {
			AppLogger.LOGGER.warn("Unable to read : {}, {}", path, e.getMessage().toString());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}

		return string.toString();
	}



	public static boolean isRunningInDocker() {

		try {
			// A missing cgroup file reads as "", which does not contain the marker, so the result
			// is false.
			final String cgroupContents = readFile(CGROUP_PATH);
			return cgroupContents.contains(DOCKER_MARKER);
		} catch (ContainerException e) {
			return false;
		}
	}


	public static String getContainerHostname() {

		try {
			// The hostname keeps the trailing newline that readFile adds, and a missing file gives
			// "" rather than null.
			return readFile(HOSTNAME_PATH);
		} catch (ContainerException e) {
			return null;
		}
	}


	/**
	 * Only the first output line is tested, and it must be a bare IPv4 address. A line with extra
	 * text, or a stderr line when stdout was empty, gives "".
	 */
	public static String getContainerIp() {
		String ip = "";
		String cmd = "hostname -i";
		ArrayList al = execCommand(cmd);

		AppLogger.LOGGER.info( "DOCKER Container IP by using {} & output : {}", cmd, al);
		

		if (al != null && al.size() > 0) {
			String myip = al.get(0).toString();
			if (isValidIpv4(myip)) {
				ip = myip;
			}
		}

		return ip;
	}
 
	public static String getDockerHostIp() {
		String ip = "";
		// awk prints the third field of lines containing "default", which is the gateway of the
		// default route. As above, only a valid IPv4 first line is kept.
		String cmd = "/sbin/ip route | awk '/default/ { print $3 }'";
		ArrayList al = execCommand(cmd);

		AppLogger.LOGGER.info("DOCKER Host IP by using {} & output : {}", cmd, al);
		

		if (al != null && al.size() > 0) {
			String myip = al.get(0).toString();
			if (isValidIpv4(myip)) {
				ip = myip;
			}
		}

		return ip;
	}

	
	/**
	 * Running the command through /bin/sh -c lets pipes work. The result lists stdout lines, then
	 * stderr lines, or whatever was collected before an exception. Stdout is read to its end
	 * before stderr is read at all.
	 */
	private static ArrayList execCommand(String command) {
		String processInfo = null;
		ArrayList arrayList = new ArrayList();
		BufferedReader input = null;
		BufferedReader error = null;

		Process process = null;
		InputStream is = null;
		OutputStream os = null;
		InputStream es = null;

		try {

			String cmd[] = new String[] { "/bin/sh", "-c", command };

			process = Runtime.getRuntime().exec(cmd);
			is = process.getInputStream();
			es = process.getErrorStream();
			os = process.getOutputStream();
			input = new BufferedReader(new InputStreamReader(is));
			error = new BufferedReader(new InputStreamReader(es));

			while ((processInfo = input.readLine()) != null) {
				arrayList.add(processInfo);
			}

			// read the error details separately
			while ((processInfo = error.readLine()) != null) {
				arrayList.add(processInfo);
			}
		} catch (Exception exception) {
			AppLogger.LOGGER.warn(" Unable to execute cmd {} in Runtime.getRuntime().exec(), {} ", command, exception);
		} finally {
			try {
				// Each stream is closed in its own try, so one failure does not skip the others,
				// and then the process is destroyed.
				if (process != null) {
					try {
						is.close();
					} catch (Exception exception) {
					}
					try {
						os.close();
					} catch (Exception exception) {
					}
					try {
						es.close();
					} catch (Exception exception) {
					}
					process.destroy();
				}
				if (input != null) {
					input.close();
				}
				if (error != null) {
					error.close();
				}
			} catch (Exception exception) {
				AppLogger.LOGGER.warn("Exception occured while closing streams & buffers {} - {}", command, exception);
			}

		}
		return arrayList;
	}

	

	private static boolean isValidIpv4(String _ip) {

		try {
			if (_ip == null) {
				return false;
			}
			final String PATTERN = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\."
					+ "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
					+ "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
					+ "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";

			Pattern pattern = Pattern.compile(PATTERN);
			Matcher matcher = pattern.matcher(_ip);
			return matcher.matches();
		} catch (ContainerException e) {
			return false;
		}

	}

	/**
	 * Starts the discovery thread and waits briefly for it to finish,
	 * interrupting it if it does not.
	 */
	public static void discoverDockerHost() {
		try {

			// The constructor starts the thread itself, so polling can begin at once.
			ContainerDiscoveryHelper discoveryHelper = new ContainerDiscoveryHelper();

			boolean discoveryResponded = false;
			// isFinished is polled up to 5 times, 50 ms apart, so the wait lasts about 250 ms at
			// most. On timeout the helper is interrupted, and as a daemon thread it does not keep
			// the JVM alive.
			int iter = 0;
			long millis = 50; // 1/20th of a second
			do {
				iter++;
				sleepQuietly(millis);
				if (discoveryHelper.isFinished()) {
					discoveryResponded = true;
					break;
				}
			} while (iter < 5);
			if (!discoveryResponded) {
				discoveryHelper.interrupt();
			}
		} catch (Exception ex) {
			AppLogger.LOGGER.warn(" Unable to do docker container discovery", ex);

		}
	}

	/**
	 * Utility method that suspends the current thread for given time. It also
	 * merges the InterruptedException with the logic and simply returns when
	 * interrupted.
	 */
	private static void sleepQuietly(long millis) {
		try {
			// An interrupt is swallowed and the interrupt flag is not restored, so the polling
			// loop keeps running.
			Thread.sleep(millis);
		} catch (Exception ie) {
		}
	}
}
