/*
 * Reads custom pointcut definitions from properties whose keys start with "POINTCUT" and fills
 * three static Hashtables. One maps each class to its distinct method names. One maps each full
 * "class:method:line" entry to its custom pointcut name. One maps "Custom_<suffix>" to a declared
 * type. loadCustomPointCuts fills the tables, logs them and publishes the type table under
 * "CustomPC" in the shared metadata. The lookup methods and resolveType read the tables
 * afterwards. Nothing clears the tables, so repeated loads add to what is already there.
 */
package com.eg.diagnostics;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class CustomPointCutRegistry {
	
	private static Hashtable<String,String> customPointCutTypes = null;
	private static Hashtable<String,String> customPointCutNames = null;
	private static Hashtable<String,ArrayList<String>> classMethods = null;
	
	static{
		customPointCutTypes = new Hashtable<String,String>();
		customPointCutNames = new Hashtable<String,String>();
		classMethods = new Hashtable<String, ArrayList<String>>();
	}
	
	
	public static void loadCustomPointCuts(Properties props){
		Enumeration e = props.keys();
		while(e.hasMoreElements()){
			String k = (String)e.nextElement();
			// Any key not starting with "POINTCUT" is skipped.
			if(k != null && !k.startsWith("POINTCUT"))
				continue; // ignore this property.
			try {
				// The text after the last underscore names the pointcut; for example, key
				// "POINTCUT_ORDERS" gives customName "ORDERS" and the name "Custom_ORDERS".
				int pos = k.lastIndexOf("_");
				if(pos > 0) {
					String customName = k.substring(pos+1);
					String methodList = props.getProperty(k);
					String actualCustomName = null;
					if(methodList != null && methodList.length() > 0) {
						actualCustomName = "Custom_" + customName;
						// A value such as "Database#com.x.Dao:save:42" records type "Database"
						// under "Custom_ORDERS" and leaves "com.x.Dao:save:42" to be split on
						// commas. The type is taken only when '#' is past the first character.
						int hashPos = methodList.indexOf("#");
						if(hashPos > 0) {
							actualCustomName = methodList.substring(0, hashPos);
							if(actualCustomName != null && actualCustomName.length() > 0) 
								customPointCutTypes.put("Custom_"+ customName, actualCustomName);
							methodList = methodList.substring(hashPos+1); // get the strings after hashPos.
						}

						if(methodList.length() > 0) {
							StringTokenizer st = new StringTokenizer(methodList, ",");
							while(st.hasMoreTokens()) {
								String entry = st.nextToken();
								if(entry != null && entry.length() > 0) {
									StringTokenizer entryParts = new StringTokenizer(entry,":");
									// An entry is kept only if it has exactly three
									// colon-separated parts. StringTokenizer drops empty parts, so
									// "a::b" counts as two parts and is ignored.
									if(entryParts.countTokens() == 3) {
										String className = entryParts.nextToken();
										String methodName = entryParts.nextToken();
										if(classMethods.containsKey(className)) {
											ArrayList<String> existingMethods = classMethods.get(className);
											// Method names stay distinct per class, even if
											// several entries name the same method.
											if(!existingMethods.contains(methodName)) {
												existingMethods.add(methodName);
												classMethods.put(className, existingMethods);
											}
										} else {
											ArrayList<String> existingMethods = new ArrayList<String>();
											existingMethods.add(methodName);
											classMethods.put(className, existingMethods);
										}
										// The whole entry string is the key, so resolveType finds
										// it only if it rebuilds the same "class:method:line"
										// text. A later definition of the same entry replaces the
										// earlier pointcut name.
										customPointCutNames.put(entry, "Custom_"+customName);
									}
								}
							}
						}
					}
				}
			} catch(Exception ex){
				// A failing property is logged, and the loop goes on with the remaining keys.
				AppLogger.LOGGER.error("Exception while iterating custom pointcut- {} {}", k, ex);
			}
		}
		logCustomPointCuts();
		MetadataHolder.getMetadata().put("CustomPC", customPointCutTypes);
	}
	
	/**
	 * Writes each table as "key == value" lines, and only when info logging is on.
	 */
	private static void logCustomPointCuts() {
		try{
			if(AppLogger.LOGGER.isInfoEnabled()){
				AppLogger.LOGGER.info("********** Custom PointCut Details *****************");
				if(classMethods != null && classMethods.size() > 0) {
					Set<String> keys = classMethods.keySet();
					Iterator keysIterator = keys.iterator();
					while(keysIterator.hasNext()) {
						String key = (String)keysIterator.next();
						ArrayList<String> methods = classMethods.get(key);
						AppLogger.LOGGER.info("{} == {}", key, methods);
					}
				}

				if(customPointCutNames != null && customPointCutNames.size() > 0) {
					Set<String> keys = customPointCutNames.keySet();
					Iterator keysIterator = keys.iterator();
					while(keysIterator.hasNext()) {
						String key = (String)keysIterator.next();
						String pcName = customPointCutNames.get(key);
						AppLogger.LOGGER.info("{} == {}", key, pcName);
					}
				}

				if(customPointCutTypes != null && customPointCutTypes.size() > 0) {
					Set<String> keys = customPointCutTypes.keySet();
					Iterator keysIterator = keys.iterator();
					while(keysIterator.hasNext()) {
						String key = (String)keysIterator.next();
						String pcName = customPointCutTypes.get(key);
						AppLogger.LOGGER.info("{} == {}", key, pcName);
					}
				}
			}
		} catch(PointCutLookupFailure ex){
			//Ignore.
		}
	}

	public static boolean containsClass(String className) {
		try{
			return classMethods.containsKey(className);
		} catch(PointCutLookupFailure ex){
			//Ignore.
		}
		return false;
	}
	
	/**
	 * Returns the list stored in the table, so changes to it change the registry. Returns null for
	 * an unknown class.
	 */
	public static ArrayList getMethods(String className) {
		try{
			return classMethods.get(className);
		} catch(PointCutLookupFailure ex){
			//Ignore.
		}
		return null;
	}

	public static String getCustomPointCutType(String name) {
		try{
			return customPointCutTypes.get(name);
		} catch(PointCutLookupFailure ex){
			//Ignore.
		}
		return null;
	}
	
	/**
	 * Hands out the internal table itself, not a copy.
	 */
	public static Hashtable getCustomPointCutTypes() {
		return customPointCutTypes;
	}

	/**
	 * For example, ("com.x.Dao", "save", "42") builds "com.x.Dao:save:42". That gives
	 * "Custom_ORDERS" if the entry was registered, and "POJO" otherwise.
	 */
	public static String resolveType(String clsName, String methodName, String stackTraceLine) {
		String resolvedPointCutName = null;
		try{
			String entryKey = new StringBuffer(clsName).append(":").append(methodName).append(":").append(stackTraceLine).toString();
			resolvedPointCutName = customPointCutNames.get(entryKey);
			if(resolvedPointCutName != null)
				return resolvedPointCutName;
			
			return "POJO";
		} catch(PointCutLookupFailure ex){
			//Ignore exception.
		}
		return null;
	}
}
