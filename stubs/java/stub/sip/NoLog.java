// Stand-in: a silent logger for the JAIN-SIP stacks of the libSipStack replacement and the stand-in servers
// (the stack's default logger needs log4j, which the project does not carry).
package stub.sip;

import gov.nist.core.ServerLogger;
import gov.nist.core.StackLogger;
import gov.nist.javax.sip.message.SIPMessage;
import java.util.Properties;
import javax.sip.SipStack;

public class NoLog implements StackLogger, ServerLogger {
	public void logStackTrace() {}
	public void logStackTrace(int level) {}
	public int getLineCount() { return 0; }
	public void logException(Throwable t) {}
	public void logDebug(String s) {}
	public void logDebug(String s, Exception e) {}
	public void logTrace(String s) {}
	public void logFatalError(String s) { System.err.println("SIP: " + s); }
	public void logError(String s) { System.err.println("SIP: " + s); }
	/**
	 * Always false, at every level; the stack's default logger answers this from its configured
	 * log level instead.
	 */
	public boolean isLoggingEnabled() { return false; }
	public boolean isLoggingEnabled(int level) { return false; }
	public void logError(String s, Exception e) { System.err.println("SIP: " + s + " " + e); }
	public void logWarning(String s) {}
	public void logInfo(String s) {}
	public void disableLogging() {}
	public void enableLogging() {}
	public void setBuildTimeStamp(String s) {}
	public void setStackProperties(Properties p) {}
	public String getLoggerName() { return "none"; }
	public void closeLogFile() {}
	/**
	 * These message loggers drop every SIP message, while the stack's own server logger can record
	 * them.
	 */
	public void logMessage(SIPMessage m, String from, String to, boolean sender, long time) {}
	public void logMessage(SIPMessage m, String from, String to, String status, boolean sender, long time) {}
	public void logMessage(SIPMessage m, String from, String to, String status, boolean sender) {}
	public void logException(Exception e) {}
	public void setSipStack(SipStack s) {}
}
