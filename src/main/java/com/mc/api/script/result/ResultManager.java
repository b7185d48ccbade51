/*
 * Saves, loads, exports and reads script results through ResultManagerBase, and adds a fixed
 * schedule ID to every save. The two database-save overrides write this ID onto the ScriptResult
 * before they delegate, so every saved result carries the schedule of the manager that saved it.
 * Most other overrides and overloads only pass through to the base class or fill in a default
 * argument.
 */
package com.mc.api.script.result;

import com.mc.api.common.GlobalContext;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.TestResult;

import java.io.File;
import java.io.IOException;

public class ResultManager extends ResultManagerBase
{
    /**
     * Set once in the constructor and written onto each result that goes to the database.
     */
    private final int scheduleID;
    
    public ResultManager( DataAccess dataAccess, int scheduleID, ScriptResultSaveCallback callback )
    {
        super( dataAccess, callback );
        this.scheduleID = scheduleID;
    }
    
    /**
     * The shorter constructors use schedule 0 and no save callback.
     */
    public ResultManager( DataAccess dataAccess ) 
    {
        this( dataAccess, 0, null );
    }
    
    public ResultManager( GlobalContext app, ScriptResultSaveCallback callback )
    {
        this( app.getDataAccess(), 0, callback );
    }
    
    public ResultManager( GlobalContext app )
    {
        this( app, null );
    }
    
    /**
     * Passes a null listener to the three-argument overload, which still sets the schedule.
     */
    public synchronized TestResult saveToDatabase( ScriptResult scriptResult, boolean keepResultInMemory )
    {
        return saveToDatabase( scriptResult, null, keepResultInMemory );
    }
    
    /**
     * All three save overloads are synchronized on this manager, so saves made through one
     * instance never run at the same time.
     */
    @Override
    public synchronized TestResult saveToDatabase( ScriptResult scriptResult, boolean flushProofs, ProgressListener listener,
                                                   boolean keepResultInMemory )
    {
        // Must happen before the base save so that the stored record holds this manager's
        // schedule.
        scriptResult.setTestSchedule( scheduleID );
        return super.saveToDatabase( scriptResult, flushProofs, listener, keepResultInMemory );
    }
    
    @Override
    public synchronized TestResult saveToDatabase( ScriptResult scriptResult, ProgressListener listener,
                                                   boolean keepResultInMemory )
    {
        scriptResult.setTestSchedule( scheduleID );
        return super.saveToDatabase( scriptResult, listener, keepResultInMemory );
    }

    /**
     * Passes false for createIfNotExists, so the base class is not asked to create a missing
     * result.
     */
    public ScriptResult loadFromDatabase( String resultID )
    {
        return loadFromDatabase( resultID, false );
    }

    @Override
    public ScriptResult loadFromDatabase( String resultID, boolean createIfNotExists )
    {
        return super.loadFromDatabase( resultID, createIfNotExists );
    }

    @Override
    public ScriptResult readFromFile( File inFile ) throws IOException
    {
        return super.readFromFile( inFile );
    }

    /**
     * Calls the base method with a null local proof location.
     */
    public void saveToFile( ScriptResult scriptResult, File file, boolean uploadProofs, boolean append )
        throws IOException
    {
        super.saveToFile( scriptResult, file, uploadProofs, append, null );
    }
    
    @Override
    public void saveToFile( ScriptResult scriptResult, File file, boolean uploadProofs, boolean append, String localProofLocation ) throws IOException
    {
        super.saveToFile( scriptResult, file, uploadProofs, append, localProofLocation );
    }

    @Override
    public String exportXML( ScriptResult scriptResult )
    {
        return super.exportXML( scriptResult );
    }
    
    @Override
    public void saveToFile( ScriptResult scriptResult, File outFile )
    throws IOException
    {
        super.saveToFile( scriptResult, outFile );
    }
    
}
