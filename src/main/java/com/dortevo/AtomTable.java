/*
 * Holds two boxed flags for VoIP and PTT logging, false until set, behind package-level setters
 * and getters.
 */
package com.dortevo;

public class AtomTable {
	static class Property {
	    private Boolean voipLog = false;
		private Boolean pttLog = false;
		void _setVoipLog(Boolean mode) { voipLog = mode; };
		void _setPttLog(Boolean mode) { pttLog = mode; };
		
		Boolean _isVoipUpdate() { return voipLog; };
		Boolean _isPttUpdate() { return pttLog; };
	}
}
