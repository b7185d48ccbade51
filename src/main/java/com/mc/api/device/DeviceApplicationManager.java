/*
 * Builds an add-application request from local files and folders, sends it over the session's data
 * network and returns the new id; it also sends delete requests by application id. addApplication
 * fills the application record, then passes each given path to the upload helpers. Those helpers
 * recurse into folders and split every regular file into compressed blocks, all appended to the
 * same request. The request is then sent synchronously and the id is read from the response. An
 * optional listener gets progress at fixed milestones around the upload.
 */
package com.mc.api.device;

import com.mc.common.ApplicationType;
import com.mc.common.Compression;
import com.mc.common.Config;
import com.mc.common.FileUtil;
import com.mc.common.Log;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.netobjects.AddApplicationRequest;
import com.mc.netobjects.AddApplicationResponse;
import com.mc.netobjects.ApplicationFileBlockObject;
import com.mc.netobjects.ApplicationFileObject;
import com.mc.netobjects.ApplicationObject;
import com.mc.netobjects.DeleteApplicationRequest;
import com.mc.obmodel.DataAccess;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeviceApplicationManager
{
	/**
	 * Session access that supplies the creating user's id and the data network used for every
	 * request.
	 */
	private final DataAccess m_dataAccess;
	private static final int APP_UPLOAD_TIME_OUT_MIN = 15;
    /**
     * 15 minutes expressed as 900 seconds for sendSync; the minute value is reused in the timeout
     * log message.
     */
    private static final int APP_UPLOAD_TIME_OUT_SEC = 60 * APP_UPLOAD_TIME_OUT_MIN;
	
	/**
     * Create an instance of DeviceApplicationManager
     * 
     * @param dataAccess The data access object for the current user session
     */
    public DeviceApplicationManager(final DataAccess dataAccess)
    {
        // Null is rejected here so later calls can use the session without checking.
        if (dataAccess == null)
        {
            throw new IllegalArgumentException("No data access specified");
        }
        this.m_dataAccess = dataAccess;
    }
	
	/**
	 * Returns the id from the response, or 0 when no response arrives. When the server reports the
	 * application as not saved, the id is still returned and the description is appended to
	 * errorOut, so errorOut must be non-null in that case. Paths that are neither a file nor a
	 * directory are skipped but still count toward progress.
	 */
	public int addApplication(String applicationName, ApplicationType type, Collection<File> applicationFiles, String version,
            ProgressListener progressListener, boolean signApp, boolean enableApp, StringBuilder errorOut)
            throws InterruptedException
    {

        if (progressListener != null)
        {
            progressListener.notifyProgress(10);
        }

        AddApplicationRequest addApplicationRequest = new AddApplicationRequest();
        ApplicationObject application = new ApplicationObject();
        application.setName(applicationName);
        application.setType(type.toString());
        application.setCreatedByMuserID(this.m_dataAccess.getMuser().getID());
        application.setCreatedAt(new Date(System.currentTimeMillis()));
        application.setVersion(version);
        // Enabling implies signing: sign is true when either flag is set.
        application.setSign(signApp || enableApp);
        application.setEnable(enableApp);
        // add file blocks and files
        int totalFiles = applicationFiles.size();
        int currentFile = 0;
        for (File applicationFile : applicationFiles)
        {
            if (applicationFile.isFile())
            {
                uploadRegularFile(applicationFile, addApplicationRequest);
            }
            else if (applicationFile.isDirectory())
            {
                uploadFolder(applicationFile, addApplicationRequest);
            }
            if (progressListener != null)
            {
                // Progress is computed before currentFile is incremented. With 4 paths this
                // reports 0, 18 (17.5 rounded), 35 and 53, then 75 after the loop. No path reports
                // nothing here.
                progressListener.notifyProgress(Math.round((currentFile/(1.0f * totalFiles)) * 70));
            }
            currentFile++;
        }
        if (progressListener != null)
        {
            progressListener.notifyProgress(75);
        }
        // The application record is attached after all file and block objects have been grown onto
        // the request.
        addApplicationRequest.setApplicationObject(application);

        // send and wait for response
        AddApplicationResponse response = AddApplicationResponse.factory(addApplicationRequest.sendSync(
                this.m_dataAccess.getDataNetwork(), APP_UPLOAD_TIME_OUT_SEC));
        // Stays 0 when sendSync yields no response.
        int applicationID = 0;
        if (response != null)
        {
            applicationID = response.getApplicationID();
            if (response.getIsSaved() == false)
            {
                Log.error(getClass(), "Add application failed due to : " + response.getDescription());
                errorOut.append(response.getDescription());
            }
        }
        else
        {
            Log.error(getClass(), "Add application response was not recieved in " + APP_UPLOAD_TIME_OUT_MIN + " min");
        }
        // 80, 100 and completion are reported whatever the outcome, so a listener cannot tell
        // failure from success.
        if (progressListener != null)
        {
            progressListener.notifyProgress(80);
        }
        if (progressListener != null)
        {
            progressListener.notifyProgress(100);
        }
        if (progressListener != null)
        {
            progressListener.notifyCompleted();
        }
        return applicationID;
    }

    /**
     * Remove an application
     * 
     * @param applicationID The id of the application
     */
    public void removeApplication(int applicationID)
    {
        if (applicationID <= 0)
        {
            throw new IllegalArgumentException("No application specified");
        }
        // No response is read, and nothing is returned to show whether the delete succeeded.
        DeleteApplicationRequest deleteAppResquest = new DeleteApplicationRequest();
        deleteAppResquest.setApplicationID(applicationID);
        deleteAppResquest.send(this.m_dataAccess.getDataNetwork());
    }

    private static void uploadFolder(File folder, AddApplicationRequest application)
    {
        // The top folder's own name becomes the first part of every contained file's name.
        uploadFolder(folder, "", application);
    }

    private static void uploadFolder(File folder, String namePrefix, AddApplicationRequest application)
    {
        // listFiles gives null for an I/O error; like an empty folder, that adds nothing to the
        // request.
        File[] files = folder.listFiles();
        if (files != null && files.length > 0)
        {
            // Example: for top folder app with subfolder lib holding x.dll, the file is named
            // app/lib/x with extension dll.
            String childPrefix = namePrefix + folder.getName() + "/";
            for (File file : files)
            {
                if (file.isFile())
                {
                    uploadRegularFile(file, childPrefix, application);
                }
                else if (file.isDirectory())
                {
                    uploadFolder(file, childPrefix, application);
                }
            }
        }
    }

    private static void uploadRegularFile(File file, AddApplicationRequest applicationRequest)
    {
        uploadRegularFile(file, "", applicationRequest);
    }

    private static void uploadRegularFile(File file, String namePrefix, AddApplicationRequest applicationRequest)
    {
        ApplicationFileObject appFile = applicationRequest.growApplicationFileObject();
        String fullFileName = file.getName();
        // Splits at the last dot: lib.tar.gz gives name lib.tar and extension gz, README gives an
        // empty extension, and .cfg gives an empty name and extension cfg.
        int index = fullFileName.lastIndexOf('.');
        String fileName;
        String fileExt;
        if (index >= 0)
        {
            fileName = fullFileName.substring(0, index);
            fileExt = fullFileName.substring(index + 1);
        }
        else
        {
            fileName = fullFileName;
            fileExt = "";
        }
        appFile.setName(namePrefix + fileName);
        appFile.setExtention(fileExt);
        appFile.setFileSize((int) file.length());
        appFile.setCreatedAt(new Date(System.currentTimeMillis()));
        // The file's content goes into the block objects added below, which reference this file by
        // id.
        appFile.setUseBlocksTable(true);
        appFile.setData(new byte[1]);

        // add file blocks
        List<byte[]> fileBlocks = FileUtil.readFileBlocks(Config.getInstallDir(), file.getAbsolutePath());
        ArrayList<ApplicationFileBlockObject> blocks = new ArrayList<ApplicationFileBlockObject>();
        // The id is the length of the request's file-object array, read after this file's object
        // was grown.
        appFile.setID(applicationRequest.getApplicationFileObject().length);
        for (int x = 0; x < fileBlocks.size(); x++)
        {
            ApplicationFileBlockObject block = applicationRequest.growApplicationFileBlockObject();

            block.setAppFileID(appFile.getID());
            // Block order is the 0-based position of the block as read; each block is compressed
            // on its own.
            block.setBlockOrder(x);
            byte[] compressedData = Compression.compress(fileBlocks.get(x));
            block.setBinaryData(compressedData);
            block.setIsCompressed(true);
            blocks.add(block);
        }
        appFile.setNumBlocks(fileBlocks.size());
    }
}
