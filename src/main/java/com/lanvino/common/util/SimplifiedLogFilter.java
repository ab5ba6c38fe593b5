/*
 * Decides whether a log line belongs in the simplified log: a complete SIP message ending with the
 * end-of-message marker, or a disconnected-call line that carries the call time. Null never
 * passes.
 */
package com.lanvino.common.util;

public class SimplifiedLogFilter {

	public static boolean filterPasses(String line) {
		boolean passes = false;
		
		if (line != null) {
			passes = isSIPMessage(line) || isCallEndStats(line);
		}
		
		return passes;
	}
	
	private static boolean isCallEndStats(String line) {
		boolean passes = false;
		
		if (line.startsWith("  [DISCONNCTD]") &&
				line.contains("Call time:")) {
			passes = true;
		}
		
		return passes;
	}

	private static boolean isSIPMessage(String line) {
		boolean passes = false;
		
		if (line.endsWith("\n--end msg--\n")) {
			passes = true;
		}
		
		return passes;
	}
	
}
