package com.milavik.websrvxml;

/**
 * A set of trace levels.
 */
public class Level
{
    /**
     * no diagnostic tracing.
     */
    static public final int TRACE_OFF         	= 0;
    
    /**
     * tracing for the normal execution of the code.
     */
    static public final int TRACE_INFORM      	= 2;
    
    /**
     * tracing for warnings.
     */
    static public final int TRACE_WARNING     	= 4;
    
    /**
     * tracing errors.
     */
    static public final int TRACE_ERROR       	= 8;
    
    /**
     * view details
     */
    static public final int TRACE_VIEW          = 16;
    
    /**
     * documents performance related trace data
     */
    static public final int TRACE_PERFORMANCE	= 32;
    
    /**
     * trace the system
     */
    static public final int TRACE_SYSTEM		= 64;
    
    /**
     * tracing the execution of tasks
     */
    static public final int TRACE_TASKEXECUTION	= 128;
    
    /**
     * trace level cannot be determined.
     */
    static public final int TRACE_UNKNOWN		= -9999;
}
