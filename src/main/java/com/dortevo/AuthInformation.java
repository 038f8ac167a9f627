/*
 * Mutable holder for a registration flag, time, id and password; the strings default to empty.
 */
package com.dortevo;

class AuthInformation {
	Boolean register = false;
	String time = "";
	String id = "";
	String password = "";
}
