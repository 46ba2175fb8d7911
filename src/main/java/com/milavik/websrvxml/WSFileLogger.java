/*
 * Buffers formatted log lines in memory and appends them to a file from a background daemon
 * thread. A caller runs initialize to set the name, file, pause and console echo, which also
 * starts the thread. Each log call builds a tab-separated line and queues it through addLog, and
 * may echo it to standard output. On every pass, run uses newList to swap the queued list out
 * under the object lock and appends its lines to the file. The first flush after construction or
 * after reset deletes the file first. The queue holds at most 5000 lines, and stop ends the loop
 * once its current sleep is over.
 */
package com.milavik.websrvxml;

import com.milavik.awd.util.StringHelpers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WSFileLogger implements Runnable
{
  private String 			m_strName; 
  private String 			m_strFileName;
  private int 			    m_iPause = 5;				// allow 5 seconds to accumulate log messages
  /**
   * Milliseconds the writer loop sleeps between passes; it is set in initialize as pause times
   * 1000, so a pause of 5 gives 5000.
   */
  private int 			    m_iSleep = 0;
  /**
   * Volatile so that the writer thread sees a stop() made on another thread.
   */
  private volatile boolean m_fStop = false;
  /**
   * Starts true, so the first flush of this instance deletes any existing file; reset() sets it
   * again.
   */
  private boolean   	    m_fReset = true;
  private boolean   	    m_fLogMessagesToConsole = true;
  
  /**
   * The backing list of the queue; newList replaces it together with m_SyncList, so the two always
   * refer to the same lines.
   */
  private ArrayList 	    m_aList = new ArrayList();
  private List              m_SyncList = Collections.synchronizedList(m_aList);

  public final boolean initialize( String strName, String strFileName, int iPause, boolean fLogMessagesToConsole )
  {
    m_strName = strName;
    m_strFileName = strFileName;
    m_iPause = iPause;
    m_fLogMessagesToConsole = fLogMessagesToConsole;
    
    System.out.println("WSFileLogger.initialize()");
    
    // A pause of 0 gives a sleep of 0, so the loop checks the queue without waiting.
    m_iSleep = m_iPause * 1000;
  
    // Start up the background thread
    
    Thread threadself = new Thread( this );
    
    // One below the normal thread priority of 5, so the writer yields to request threads.
    threadself.setPriority( 4 );
    
    // As a daemon, the thread does not keep the JVM alive, so lines still queued at exit may never
    // reach the file.
    threadself.setDaemon(true);
    
    threadself.start();
    
    return true;
    
  } /* end of initialize() */
  
  
  //***************************
  public final void log( int iLevel, String strTag, String strMethod, String strMessage )
  //***************************
  {
    // Lines at this level are dropped before any formatting work is done.
    if ( Level.TRACE_OFF == iLevel )
      return;

    String strDateTime = null;	
    
    Date date = Calendar.getInstance().getTime();
    // The pattern has no '%', so formatDate hands it to SimpleDateFormat: hh is a 12-hour clock, S
    // is unpadded milliseconds and a is the AM/PM marker.
    strDateTime = formatDate( date, "M/d/yyyy hh:mm:ss:S a" );
    
    String strLevelIndicator = "";
    
    switch( iLevel )
    {
      case Level.TRACE_INFORM:
        strLevelIndicator = "(I)\t"; 
        break;
  
      case Level.TRACE_WARNING:
        strLevelIndicator = "(W)\t"; 
        break;
 
      case Level.TRACE_ERROR: 
        strLevelIndicator = "(E)\t"; 
        break;
        
      case Level.TRACE_SYSTEM: 
        strLevelIndicator = "(S)\t"; 
        break;
        
      case Level.TRACE_TASKEXECUTION: 
        strLevelIndicator = "(T)\t"; 
        break;

      case Level.TRACE_PERFORMANCE: 
        strLevelIndicator = "(P)\t"; 
        break;
        
      // An unknown level gets no indicator and also no tab, so that line has one column fewer than
      // the others.
      default:
      break;
    }     
    
    // strTag, strMethod and strMessage must not be null, because their lengths are read to size
    // the buffer.
    StringBuffer strbLog = new StringBuffer( strTag.length() + strMethod.length() + strMessage.length() + 128);  // 128 -- a little extra to make sure we don't go over
    
    // Columns, in order: thread name, level indicator, date and time, epoch milliseconds, tag,
    // method and message.
    strbLog.append( Thread.currentThread().getName() );
    strbLog.append("\t");
    strbLog.append( strLevelIndicator );
    strbLog.append( strDateTime );
    strbLog.append("\t");
    strbLog.append( System.currentTimeMillis() );
    strbLog.append("\t");
    strbLog.append( strTag );
    strbLog.append("\t");
    strbLog.append( strMethod );
    strbLog.append("\t");
    strbLog.append( strMessage );
    
    String strLog = strbLog.toString();
    
    // The line is queued before the echo, so when the queue is full it still reaches the console
    // but not the file.
    addLog( strLog );      
    
    if ( m_fLogMessagesToConsole )
      System.out.println( strLog );
      
  }  /* end of log() */
  
  
  public void log( int iLevel, String strSource, String strMethod, String strMessage, Throwable throwable )
  {
    // The written message is the caller's text, then ": exception is:" and a newline, then the
    // stack trace text from StringHelpers.
    log( iLevel, strSource, strMethod, 
         new StringBuffer().append( strMessage ).append( ": exception is:\n" ).append( StringHelpers.strStackTrace( throwable ) ).toString() );
         
  }  /* end of log() */
  
    
  public final void reset() 
  {
    // Takes effect at the next pass that finds queued lines, which then deletes the file before
    // writing.
    m_fReset = true;
    
  } /* end of reset() */
  
  public final String getName()
  {
    // For example, name "svc" and file "ws.log" give "svc (ws.log )".
    return new StringBuffer().append(m_strName)
                             .append(" (").append(m_strFileName)
                             .append(" )")
                             .toString();
    
  } /* end of getName() */
  
  
  public final void stop() 
  {
    // The loop tests this flag only after it sleeps, so stopping can take up to one pause, and
    // lines queued at that point are not written.
    m_fStop = true;
    
  } /* end of stop() */
 
  
  
  // run
  public void run()
  {
    try
    {
      while ( !m_fStop )
      {
        try
        {
          // This size is read without the object lock; newList checks it again under the lock
          // before swapping.
          int iItems = m_SyncList.size();
              
          if ( iItems > 0 )
          {
            ArrayList aList = newList();
            
            if ( null != aList ) 
            {                   
              BufferedWriter   Writer = null;
              File 			   Log = null;

              Log = new File ( m_strFileName );
              
              if ( m_fReset )   // true the first time we log to the file.
              {
                System.out.println("Resetting log file");
                // The result of delete is ignored; if the delete fails, the new lines are appended
                // after the old content.
                Log.delete();   // if the file exists, delete it
                m_fReset = false;
              }
              
              if ( !Log.exists() )
              {
                System.out.println(new StringBuffer().append("Creating the log file: ").append( m_strFileName ).toString() );
                Log.createNewFile();
              }
              
              // The file is opened in append mode on each pass, so earlier passes' lines are kept.
              Writer = new BufferedWriter( new FileWriter( Log.getPath(), true ) );   // true means: for appending
              
              try
              {
                for ( int i = 0; i < aList.size(); i++ )
                {
                  Writer.write( (String)aList.get(i) );
                  Writer.newLine();
                }
              
                aList.clear(); 
              
                Writer.flush();
              }
              finally
              {
                // Closed on a failed write too, so no file handle is left open.
                Writer.close();
              }
              Writer = null;
              
              Log = null;
            }
          }
        }
        catch (Exception e)
        {
          // don't let the client know of this problem
          System.out.println(new StringBuffer().append("Exception in WSFileLogger, run ==> ").append( e.getMessage() ).toString() );
        }
   
        // The sleep follows every pass, failed ones too, so a bad path is retried once per
        // interval.
        Thread.sleep( m_iSleep );
      }
    }
    catch ( InterruptedException e )
    {
      // An interrupt during the sleep ends the writer thread for good.
      System.out.println(new StringBuffer().append("Exception in run of WSFileLogger, ").append( e.getMessage() ).toString() );
    }
  
  } /* end of run() */
  
  
  private synchronized void addLog( String strLog )
  {
    // Once 5000 lines are waiting, further lines are dropped until the writer swaps the list out.
    if ( m_SyncList.size() < 5000 )        // don't let the queue grow too long, if it grows so long that the disk can't keep up
      m_SyncList.add( strLog );      
      
  } /* end of addLog() */
  
  
  private ArrayList newList()  
  {
    ArrayList aList = null;
    
    // The same lock as addLog, so no line is added to a list after it has been swapped out.
    synchronized( this )
    {
      // Returns the full list and installs an empty pair, or returns null when nothing is queued.
      if ( m_SyncList.size() > 0 )
      {
        aList = m_aList;
        m_aList = new ArrayList();
        m_SyncList = Collections.synchronizedList(m_aList);
        return aList;
      }
    }
    
    return null;
    
  } /* end of newList() */
  
  
  /**
   * For example, iSource 6 and iTest 4 give 4, which is not 0, so true; an iTest of 0 always gives
   * false.
   */
  private final boolean isOn( int iSource, final int iTest )
  {
    // see whether any bit of iTest is set in iSource
    
    if ( ( iSource & iTest ) != 0) 
      return true;
    else
      return false;
    
  } /* end of isOn() */
    

  private final String formatDate( Date date, String pattern  )
  { 
    // Formats with the JVM's default locale.
    return formatDate( date, pattern, Locale.getDefault() );
  } 
  
  
  // expands %-codes in the pattern; without any, the pattern is applied as a SimpleDateFormat pattern
  private final String formatDate( Date date, String pattern ,Locale iloc  ) 
  { 
    int pattern_length = pattern.length(); 
    char pattern_char = ' ';
    StringBuffer parsed_pattern = new StringBuffer( pattern );
    StringBuffer reformatted_date = new StringBuffer();
    boolean is_not_reformatted = true;
    
    for ( int i = 0; i < pattern_length; i++ ) 
    { 
      pattern_char = parsed_pattern.charAt( i ); 
      
      if ( pattern_char == '%' ) 
      { 
        is_not_reformatted = false;
        // A '0' after '%' is skipped, so "%0d" gives the same as "%d"; a '%' at the end of the
        // pattern makes charAt throw.
        if ( parsed_pattern.charAt( ++i ) == '0' ) 
          i++; 
      
        char next_char = parsed_pattern.charAt( i ); 
        
        // Relies on the locale's date-time instance being a SimpleDateFormat, so that applyPattern
        // can be called on it.
        SimpleDateFormat date_format = ( SimpleDateFormat ) DateFormat.getDateTimeInstance( DateFormat.LONG,DateFormat.LONG,iloc ); 
     
        // A code not listed here adds nothing; for "%Y-%m" the result is the four-digit year, then
        // '-', then the two-digit month.
        switch ( next_char ) 
        { 
          case 'B' : 
            date_format.applyPattern( "MMMMM" ); 
            reformatted_date.append( date_format.format( date ) ); 
          break; 
          
          case 'b' : 
            date_format.applyPattern( "MMM" ); 
            reformatted_date.append( date_format.format( date ) ); 
          break; 
      
          case 'm' : 
            date_format.applyPattern( "MM" ); 
            reformatted_date.append( date_format.format( date ) ); 
          break; 

          case 'A' : 
            date_format.applyPattern( "EEEEE" ); 
            reformatted_date.append( date_format.format( date ) ); 
          break; 

          case 'a' : 
            date_format.applyPattern( "E" ); 
            reformatted_date.append( date_format.format( date ) ); 
          break; 

          case 'd' : 
            date_format.applyPattern( "dd" ); 
            reformatted_date.append( date_format.format( date ) ); 
          break; 

          case 'Y' : 
            date_format.applyPattern( "yyyy" ); 
            reformatted_date.append( date_format.format( date ) ); 
          break; 

          case 'y' : 
            date_format.applyPattern( "yy" ); 
            reformatted_date.append( date_format.format( date ) ); 
          break; 
        
        } 
       
      } 
      else 
      reformatted_date.append ( parsed_pattern.charAt( i ) ); 
    } 
    
    // Without any '%', the copied text is thrown away and the whole pattern is formatted in the
    // default time zone.
    if(is_not_reformatted) 
    { 
      TimeZone tz = TimeZone.getDefault(); 
      SimpleDateFormat date_format = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG, iloc); 
      date_format.setTimeZone(tz); 
      date_format.applyPattern(pattern); 
      reformatted_date.setLength(0);
      reformatted_date.append ( date_format.format( date ) );
    } 
    
    return reformatted_date.toString(); 
    
  } /* end of formatDate() */
 
  
}   /* end of WSFileLogger class */
