package com.milavik.websrvxml;

import com.milavik.awd.util.StringHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Logs messages to a file based on Info, Warn, Error and Trace.
 */
public class LogManager
{
    /**
     * The level is static, so every LogManager shares it. The default 2|4|8|32 = 46 enables
     * inform, warning, error and performance.
     */
    private static int m_iLevel = Level.TRACE_INFORM | Level.TRACE_WARNING | Level.TRACE_ERROR | Level.TRACE_PERFORMANCE;
	private static Vector m_vList = new Vector(2);
	private static List m_syncList = Collections.synchronizedList(m_vList);
	
	private WSFileLogger m_logger = new WSFileLogger();
	private boolean m_fLogMessagesToConsole = true;

    /**
     * initializes a LogManager object.
     * this defaults the logger file to /Servlet.log within the root of
     * the Java filesystem, and the flush delay to 1.
     */
    public LogManager()
    {
        // create the log file.
        m_logger.initialize("WSFileLogger", "/Servlet.log", 1, true);
    }

    public LogManager(String logFilePath, int level, int delay, boolean logToScreen)
    {
        m_logger.initialize("WSFileLogger", logFilePath, delay, logToScreen);
        // Setting the level here changes filtering for all LogManager instances, not just this
        // one.
        m_iLevel = level;
    }

    /**
     * does nothing; always returns true.
     */
    public boolean initialize()
    {
		return  true;
    }

    /**
     * changes the trace level.
     */
    public void setTraceLevel(int level)
    {
        m_iLevel = level;
    }

    /**
     *  writes a string to the log if the level is on.
     */
    public void log(int level, String className, String methodName, String message)
    {
        // Levels are bit flags: a message passes if any of its bits is in the shared level, and
        // TRACE_SYSTEM passes even at TRACE_OFF.
        if (isOn(level))
	    {
            m_logger.log(level, className, methodName, message);
        }
    }

    public void log(int level, String className, String methodName, String message, Throwable x)
    {
        // The stack trace is appended to the message, which is then filtered by level like any
        // other.
        log(level, className, methodName, new StringBuffer().append(message).append(": exception is:\n").append(StringHelpers.strStackTrace(x)).toString());
    }

    /**
     *  returns true if the trace for the specified level is on.
     */
    public static boolean isOn(int level)
    {
        // trace system is always on (exception messages).
        return((level == Level.TRACE_SYSTEM) || ((m_iLevel & level) != 0));
    }

    public void reset()
    {
        m_logger.reset();
    }
}
