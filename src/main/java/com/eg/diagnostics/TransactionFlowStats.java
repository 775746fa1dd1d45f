/*
 * Collects timings for one node of a transaction flow. recordTimed and recordCounted add each time
 * to a per-key row of [count, total time, error count] and to totalTime. getNodeDetails then adds
 * a summary row for the node and returns the whole map. mark and isMarked track caller IDs that
 * have been seen. The maps are plain HashMaps with no locking.
 */
package com.eg.diagnostics;

import java.util.HashMap;
import java.util.Map;

public class TransactionFlowStats {

	private HashMap<String, double[]> timingsByKey = null;

	private HashMap<String , Boolean> markedKeys = null;

	private String nodeName = null;

	private String guid = null;

	private boolean isEntryPoint = false;
	
	/**
	 * The sum of every recorded time across all keys. getNodeDetails uses it to work out self
	 * time.
	 */
	private double totalTime = 0;

	public TransactionFlowStats( String nodeName_, String guid_, boolean isEntryPoint_) {

		nodeName = nodeName_;
		guid = guid_;
		isEntryPoint = isEntryPoint_;
		timingsByKey = new HashMap<String, double[]>();
		markedKeys = new HashMap<String, Boolean>();
	}

	// ******************** public methods *****************
	public void recordTimed(String key, double time, boolean isError){

		try{
			double[] data = accumulate(timingsByKey.get(key), time, isError, false);
			timingsByKey.put(key, data);
		} catch(Exception e){
			// If accumulating fails, the key starts over with a single-call row.
			double[] data = new double[]{1, time, 0};
			if(isError){
				data[2] = 1;
			}
			timingsByKey.put(key, data);
		}
		totalTime += time;
		AppLogger.LOGGER.debug("[Transaction Flow Test] KeyString : {} Time: {}  ERROR:  {} GUID : {} ", key, time, isError, guid);
	}

	public void recordCounted(String key, double time, boolean isError, boolean isSingleCount){

		try{
			// With isSingleCount, the time and errors still add but the count does not; for
			// example, row [1, 20, 0] plus time 5 becomes [1, 25, 0].
			double[] data = accumulate(timingsByKey.get(key), time, isError, isSingleCount);
			timingsByKey.put(key, data);
		} catch(Exception e){
			double[] data = new double[]{1, time, 0};
			if(isError){
				data[2] = 1;
			}
			timingsByKey.put(key, data);
		}
		totalTime += time;
		AppLogger.LOGGER.debug("[Transaction Flow Test] KeyString : {} Time: {}  ERROR:  {} GUID : {} ", key, time, isError, guid);
	}
	
	////////// private methods ///////////
	// Data layout: [count, total time, error count]. The count is not
	// incremented when singleCount is set.
	private final double[] accumulate(double[] prevTimingData, double time, boolean isError, boolean singleCount){

		double[] data = null;
		try{
			data = prevTimingData;
			if(data == null){
				data = new double[3];
			}
			if(!singleCount){
				data[0] += 1;
			}
			data[1] += time;
			if(isError){
				data[2] += 1;
			}
			return data;
		} catch(FlowStatsFailure e){
			// Ignore
		}
		return null;
	}

	public Map<String, double[]> getNodeDetails(double execTime, boolean isParentError, String entryType){

		double selfTime = 0;
		// entryType must not be null. For "JMS_ENTRY", self time is the recorded total. Otherwise
		// self time is what execTime leaves over, so execTime 100 with totalTime 30 gives 70.
		if(entryType.equals("JMS_ENTRY")){
			selfTime = totalTime;
		} else {
			selfTime = execTime - totalTime;
		}

		// This row has four slots: [execTime, selfTime, parent error flag, entry point flag]. The
		// per-key rows have only three.
		double[] response = new double[]{execTime, selfTime, 0, 0};
		if(isEntryPoint)
			response[3] = 1;
		if(isParentError)
			response[2] = 1;
		timingsByKey.put("NODE_DETAILS_"+nodeName, response);
		// Returns the internal map itself, so later recordings show through to the caller. A
		// second call overwrites the node row.
		return timingsByKey;
	}

	public Boolean isMarked(String callingID){
		try{
			return markedKeys.containsKey(callingID);
		} catch(FlowStatsFailure e){
			// Ignore
		}
		return null;
	}

	public void mark(String callingID){
		try{
			markedKeys.put(callingID, true);
		} catch(FlowStatsFailure e){
			// Ignore
		}
	}
}
