package com.eg.diagnostics;

import java.util.Properties;

/**
 * This class contains the exception related configuration values.
 */
public class ExceptionConfig
{
	// Constants
	private static final int DEFAULT_MAX_CAUSE_DEPTH = 15;
	
	/**
	 * Only a configured number of zero or more replaces the default.
	 */
	private static int maxCauseDepth = DEFAULT_MAX_CAUSE_DEPTH;
	private static boolean captureCause = false;

	private static final String MAX_CAUSE_DEPTH_KEY = "MAX_EXCEPTION_CAUSE_DEPTH";
	private static final String CAPTURE_CAUSE_KEY = "CAPTURE_CAUSE_OF_EXCEPTION";
	
	/**
	 * 
	 * @return whether the cause of an exception should be captured (false by default)
	 */
	public static boolean getCaptureCause() {
		return captureCause;
	}
	/**
	 * 
	 * @return maximum depth of exception causes to capture
	 */
	public static int getMaxCauseDepth() {
		return maxCauseDepth;
	}

	/**
	 * 
	 * @param props properties read from the agent configuration
	 */
	static void loadConfig(Properties props) {
		
		/* get the maximum depth to traverse */
		String maxCauseDepthStr = props.getProperty(MAX_CAUSE_DEPTH_KEY);
		if(maxCauseDepthStr != null && maxCauseDepthStr.trim().length() > 0){
			// -1 marks "not parsed", so text that fails to parse, such as "abc", or any negative
			// value keeps the current depth.
			int maxCauseLevels = -1;
			try{
				maxCauseLevels = Integer.parseInt(maxCauseDepthStr);
			}catch(Exception e){
				AppLogger.LOGGER.warn("[Ex.Config] - Exception occured while converting the value : {} for the property {} ",maxCauseDepthStr,MAX_CAUSE_DEPTH_KEY);
			}
			
			if(maxCauseLevels > -1){
				maxCauseDepth = maxCauseLevels;
				AppLogger.LOGGER.debug("[Ex.Config] - Assigning : {}  for the property  : {} ",maxCauseLevels,MAX_CAUSE_DEPTH_KEY);
			}
		}
		
		/* identify if the capturing of cause of exception is turned on */		
		String captureCauseStr = props.getProperty(CAPTURE_CAUSE_KEY);
		// A missing or blank value leaves the flag as it was. Any other text except true, yes or
		// on turns it off.
		if(captureCauseStr != null && captureCauseStr.trim().length() > 0){	
			boolean capture = false;
			try{
				// Trimmed and lower-cased, so "TRUE" and " On " both count as true.
				captureCauseStr = captureCauseStr.trim().toLowerCase();
				if(captureCauseStr.equals("true") || captureCauseStr.equals("yes") || captureCauseStr.equals("on")){
					capture = true;
				}
			}catch(Exception e){
				AppLogger.LOGGER.warn("[Ex.Config] - Exception occured while converting the value {} for the property {} ",captureCauseStr,CAPTURE_CAUSE_KEY);
			}
			
			captureCause = capture;
			AppLogger.LOGGER.debug("[Ex.Config] - Assigning {} for the property  {} ",capture,CAPTURE_CAUSE_KEY);
		}
	}
	
}
