package com.milavik.websrvxml;

import com.milavik.awd.ns2.nsLoader;
import com.milavik.awd.util.ClassCache;
import com.milavik.awd.util.StringHelpers;
import com.milavik.ecomm.ECommLoader;
import com.milavik.ecomm.ECommUtil;

import java.util.HashMap;

/**
 * Process-wide state is held in statics. The first constructed instance configures logging, and
 * getInstance returns that first instance.
 */
public class DELoader2
{
    static final String CLASS_NAME = "com.milavik.websrvxml.DELoader2";

	private static HashMap m_hmData = null;
	private static HashMap m_hmStore = null;

	private static LogManager m_LogMgr = null;
	private static String m_strDefClient = null;
	private static DELoader2 m_deLoader = null;
	private static ClassCache m_ClassCache = new ClassCache();
	
	private static Object m_objSync = new Object();

    private static final String LOCAL_NS_CLASS_NAME = "com.milavik.websrvxml.NSLocalInvoker";
    private static final String REMOTE_NS_CLASS_NAME = "com.milavik.websrvxml.NSRemoteInvoker";

    /**
     * Only the first construction does the setup. Later constructions read the config and then
     * return early, leaving the logger, NetServer and maps unchanged.
     */
    public DELoader2()
	{
        try {
    		// get the application configuration object.
            String logFile = ECommLoader.getAppConfigValue("LOGFILE");
            String logDelay = ECommLoader.getAppConfigValue("LOGDELAY");
            String traceLevel = ECommLoader.getAppConfigValue("TRACELEVEL");
            // An empty or missing TRACELEVEL leaves only TRACE_SYSTEM set.
            if (traceLevel == null) traceLevel = "";
            boolean logToScreen = StringHelpers.isTrue(ECommLoader.getAppConfigValue("LOGTOSCREEN"), true);
            // Letters are OR'ed onto TRACE_SYSTEM. For example, "EI" gives 64|8|2 = 74. Letters
            // are case-sensitive, and unknown ones are ignored.
            int traceValue = Level.TRACE_SYSTEM;
    		// if static instance != null acts same as constructor (DELoader).
    		if (m_deLoader != null) return;
    		
    		System.out.println("DELoader2 starting up...");
    
    		m_deLoader = this;
    
    		// set the default client.
    		m_strDefClient = ECommLoader.getAppConfigValue("DEFAULT_CLIENT");
    		// An empty DEFAULT_CLIENT is treated as unset, so getDefaultClient returns null in
    		// both cases.
    		if (m_strDefClient != null)
    		{
    			if (m_strDefClient.length() == 0)
    				m_strDefClient = null;
    		}
    
    		// Defaults the flush delay to 2 when it is missing or not a whole number of seconds.
    		if (logDelay == null || !logDelay.matches("\\d{1,9}"))
    			logDelay = "2";
    
    		//
    		// set the trace level for logging
    		//
    		// E = trace error
    		// I = trace inform
    		// P = trace performance
    		// T = trace taskexecution
    		// W = trace warning
    		//
    		for (int i=0; i<traceLevel.length();i++)
    		{
    			switch (traceLevel.charAt(i))
    			{
    				case 'E':
    					traceValue |= Level.TRACE_ERROR;
    					break;
    
    				case 'I':
    					traceValue |= Level.TRACE_INFORM;
    					break;
    
    				case 'P':
    					traceValue |= Level.TRACE_PERFORMANCE;
    					break;
    
    				case 'T':
    					traceValue |= Level.TRACE_TASKEXECUTION;
    					break;
    
    				case 'W':
    					traceValue |= Level.TRACE_WARNING;
    					break;
    			};
    		}
    
    		m_LogMgr = new LogManager(logFile, traceValue, Integer.parseInt(logDelay), logToScreen);
		
        }
        catch (Exception e) {
            System.out.println("Exception encountered in com.milavik.websrvxml.DELoader2: " + e.getMessage());
            e.printStackTrace();
        }
        
        //
		// NetServer startup
		//
		startNSOnLoad();

		//
		// Initialize our hash for the application
		// data.
		//
		if (m_hmData == null)
			m_hmData = new HashMap(50);

		if (m_hmStore == null)
			m_hmStore = new HashMap(50);
	}

	/**
	 * Starts a NetServer only when NETSERVEROBJECT names NSLocalInvoker exactly and NSCONFIG is
	 * not blank. Any other value starts nothing here. It logs through m_LogMgr, so the logger must
	 * exist first.
	 */
	static public void startNSOnLoad()
	{
		String NSObject = ECommLoader.getAppConfigValue("NETSERVEROBJECT");

		// if NetServer set, try to created and get an object.
		if (StringHelpers.isBlank(NSObject))
			return;
		
		final String METHOD_NAME = "startNSOnLoad()";

		// If it is this class, see about starting the NetServer
		if (NSObject.equals(LOCAL_NS_CLASS_NAME))
		{
			String NSConfig = ECommLoader.getAppConfigValue("NSCONFIG");

			m_LogMgr.log(	Level.TRACE_SYSTEM, CLASS_NAME, METHOD_NAME,
							new StringBuffer().append("NetServer configuration file name - ").append(NSConfig).toString());

			if (!StringHelpers.isBlank(NSConfig))
				startNetServer(NSConfig);
		}
	}
	
	static public DELoader2 getInstance()
	{
		return(m_deLoader);
	}
	
	/**
	 * 
	 * @param NSConfig the NetServer configuration location
	 * @return true if a NetServer is running
	 */
	static public boolean startNetServer(String NSConfig)
	{
		final String METHOD_NAME = "startNetServer()";

		m_LogMgr.log(Level.TRACE_INFORM, CLASS_NAME, METHOD_NAME, METHOD_NAME);

		// Does nothing if a NetServer is already running. A true result therefore means "running",
		// not "started by this call".
		if (!nsLoader.nsIsRunning())
		{

			String[] parms = new String[1];
			parms[0] = "CONFIG=" + NSConfig;

			m_LogMgr.log(	Level.TRACE_SYSTEM, CLASS_NAME, METHOD_NAME,
							new StringBuffer().append("Starting NetServer with Config Location: ").append(parms[0]).toString());

			//
			// Start the NS using the startup arguments.
			//
			nsLoader.startNetserver(parms, 1);

			m_LogMgr.log(Level.TRACE_SYSTEM, CLASS_NAME, METHOD_NAME, "NetServer started.");
			
		}

		return nsLoader.nsIsRunning();
	}

	/**
	 * Only restarts a running NetServer, re-reading NSCONFIG. Returns false without starting
	 * anything when none is running.
	 */
	static public boolean restartNetServer()
	{
		final String METHOD_NAME = "restartNetServer()";

		m_LogMgr.log(Level.TRACE_INFORM, CLASS_NAME, METHOD_NAME, METHOD_NAME);

		if (nsLoader.nsIsRunning())
		{
			String NSConfig = ECommLoader.getAppConfigValue("NSCONFIG");

			nsLoader.shutdownNetserver(1);

			return startNetServer(NSConfig);
		}

		return false;
	}

	/**
	 * Entries are keyed by thread name, so threads that share a name share an entry. An entry
	 * stays until removeData runs on the same thread. Request threads share the map, so access is
	 * serialized on the class.
	 */
	static synchronized public ECommUtil getData()
	{
		ECommUtil oRet = null;
	
		Thread t = Thread.currentThread();
	
		if (m_hmData != null)
			oRet = (ECommUtil) m_hmData.get(t.getName());
	
		return oRet;
	}

	static synchronized public void setData(ECommUtil obj)
	{
		Thread t = Thread.currentThread();
	
		if (m_hmData != null)
			m_hmData.put(t.getName(), obj);
	}

	static synchronized public void removeData()
	{
		Thread t = Thread.currentThread();
	
		if (m_hmData != null)
			m_hmData.remove(t.getName());
	}

	static public LogManager getLogger()
	{
		return m_LogMgr;
	}
	
	/**
	 * Store access is serialized on m_objSync. Until the loader is constructed, the map is null,
	 * reads return null and writes are dropped.
	 */
	static public Object getStoredData(String name)
	{
		Object oRet = null;
	
		if (m_hmStore != null)
		{
			synchronized(m_objSync)
			{
				oRet = m_hmStore.get(name);
			}
		}
	
		return oRet;
	}

	static public void setStoredData(String name, Object obj)
	{
		if (m_hmStore != null)
		{
			synchronized(m_objSync)
			{
				m_hmStore.put(name, obj);
			}
		}
	}

	static public void removeStoredData(String name)
	{
		if (m_hmStore != null)
		{
			synchronized(m_objSync)
			{
				m_hmStore.remove(name);
			}
		}
	}

	static public String getDefaultClient()
	{
		return m_strDefClient;
	}

	/**
	 * Returns null when the class cannot be instantiated, after logging the exception.
	 */
	static public Object createObject(String className)
	{

        try
        {
            return m_ClassCache.newClass(className);
        }
        catch (Exception x)
        {
            x.printStackTrace();
            getLogger().log(Level.TRACE_ERROR, CLASS_NAME, "createObject()",
                                new StringBuffer().append("Exception creating object, ").append(x.toString()).toString());
        }

        return null;
	}

	/**
	 *
	 * @param buff the buffer to clear
	 */
    static public void clearBuffer(StringBuffer buff)
    {
        // Empties the buffer but keeps its capacity, so it can be reused.
        buff.delete(0, buff.length());
    }
}
