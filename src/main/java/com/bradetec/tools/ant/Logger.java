package com.bradetec.tools.ant;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;

/*
 * Logger Description:
 * 
 * Extends the NoBannerLogger, only logs warnings and errors, and on a build
 * failure emits just the error message plus a minimal notice.
 *  
 */

public class Logger extends org.apache.tools.ant.NoBannerLogger
{
	/**
	 * Lowering the threshold to warnings suppresses the info-level target and task messages.
	 */
	public Logger()
	{
		msgOutputLevel = Project.MSG_WARN;
	}

	/**
	 * Ant sets the command line's level after building the logger; it may only lower the output.
	 */
	public void setMessageOutputLevel( int level )
	{
		super.setMessageOutputLevel( Math.min( level, Project.MSG_WARN ) );
	}
	
    /**
     * Shows the error if a build fail occurs.
     * 
     * @see org.apache.tools.ant.DefaultLogger#buildFinished(BuildEvent)
     */
    public void buildFinished( BuildEvent event )
    {
        // Only a failed build carries an exception, so a successful build prints nothing, not even
        // a success notice.
        Throwable exception = event.getException();
        if( exception != null )
        {
            err.println( lSep + "EXECUTION FAILED" + lSep );
            err.println(exception.getMessage());
        }
    }
	
}
