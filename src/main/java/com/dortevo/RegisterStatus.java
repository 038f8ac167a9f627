/*
 * Integer codes for registration state: stopped, started, PBX only, PTT only, or both.
 */
package com.dortevo;

class RegisterStatus {
	static final int REG_STATUS_STOP = 0;
	static final int REG_STATUS_START = 1;
	static final int REG_STATUS_PBXONLY = 2;
	static final int REG_STATUS_PTTONLY = 3;
	static final int REG_STATUS_ALL = 4;
}
