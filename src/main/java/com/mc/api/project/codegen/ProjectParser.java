/*
 * Reads a project descriptor's XML text into fields that the getters then expose. These cover
 * devices and their package IDs, device GUID and implementation tables, cleanup tests with
 * per-device statuses, project variables, error codes and categories, dependent project IDs,
 * certification settings and parameters, options, and identity values. parse first clears most of
 * the earlier state, then walks fixed element paths built with DataNodeUtils.buildPath, one
 * section after another. Malformed numbers are logged or traced and skipped entry by entry, so one
 * bad value does not stop the parse. parse is synchronized on the parser, and the collection
 * getters return whatever CollectionUtils.copySyncronous produces from the current fields.
 */
package com.mc.api.project.codegen;

import com.mc.api.common.codegen.ParserBase;
import com.mc.api.project.CertificationProgramParameter;
import com.mc.api.project.ErrorCategory;
import com.mc.api.project.ErrorCode;
import com.mc.api.project.ProjectAlertSuppressionSupport;
import com.mc.api.project.TransactionErrorCode;
import com.mc.api.project.cleanup.CleanupTestCase;
import com.mc.api.script.ScriptParameter;
import com.mc.api.util.NameUtils;
import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.ProjectParserConstants;
import com.mc.common.util.CollectionUtils;
import com.mc.common.util.StringUtil;
import com.mc.common.util.xml.DataNodeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ProjectParser extends ParserBase implements ProjectParserConstants
{

    /**
     * Orders certification parameters by ascending sequence number; parse sorts with it after
     * collecting them.
     */
    private static final Comparator<CertificationProgramParameter> s_certificationProgramParameterComparator = new Comparator<CertificationProgramParameter>(){
        @Override
        public int compare(CertificationProgramParameter o1, CertificationProgramParameter o2)
        {
            return o1.getSeqenceNumber() - o2.getSeqenceNumber();
        }
    };
    
    // All project parameters have defaults, so that an empty project's
    // parameters are not null before anything is parsed.
    private Integer projectID = 0;
    private String contentPath = "";
    private String customerName ="";
    /**
     * Device number to package instance ID, with 0 when the descriptor gives no package ID.
     */
    private Map<Integer, Integer> devices = new HashMap<Integer, Integer>();
    private List<CleanupTestCase> cleanupTestCases = new ArrayList<CleanupTestCase>();
    private Collection<Integer> dependentProjectIDs = new ArrayList<Integer>();
    private boolean isCertificationProgram = false;
    private boolean isRecordPlaybackSupported = false;
    private Integer timeoutToAquireDevice = 0;
    private String uploadAppTestcase=null;
    private Collection<ScriptParameter<?>> projectVariables = new HashSet<ScriptParameter<?>>();
    private Collection<TransactionErrorCode> transactionErrorCodes = new HashSet<TransactionErrorCode>();
    private Collection<ErrorCode> errorCodes = new HashSet<ErrorCode>();
    private Collection<ErrorCategory> errorCategories = new HashSet<ErrorCategory>();
    private List<CertificationProgramParameter> certificationProgramParameters = new ArrayList<CertificationProgramParameter>();
    /**
     * Device GUID to implementation names. devices_GUID maps a device number to its GUID, and
     * devices_mcdMap maps a GUID to its device numbers; both are filled from the same
     * implementation entries.
     */
    private Map<String, Collection<String>> devices_implemetations = new HashMap<String, Collection<String>>();
    private Map<Integer, String> devices_GUID = new HashMap<Integer, String>();
    private Map<String, ArrayList<Integer>> devices_mcdMap = new HashMap<String, ArrayList<Integer>>();
    private ProjectAlertSuppressionSupport projectAlertSuppressionSupport;
    
    public ProjectParser()
    {
        super();
    }

    public ProjectParser(File projectDescriptor)
    {
        super(projectDescriptor);
    }

    public Collection<Integer> getDeviceMCDs()
    {
        synchronized (this.devices)
        {
            return CollectionUtils.copySyncronous(this.devices.keySet());
        }
    }
    
    public List<CleanupTestCase> getCleanupTestCases()
    {
        return CollectionUtils.copySyncronous(cleanupTestCases);
    }

    public Map<Integer, Integer> getDevices()
    {
        return CollectionUtils.copySyncronous(this.devices);
    }
    
    public int getProjectID()
    {
        return this.projectID;
    }
    
    /**
     * Uses the text after the last slash of contentPath. For example, "acme/demo_app" gives the
     * user-friendly form of "demo_app", while "" (the reset value) or a path without a slash, such
     * as "demo", gives "New Project".
     */
    public String getName()
    {
        if (this.contentPath == null || !this.contentPath.contains("/")) {
            return "New Project";
        }
        return NameUtils.toUserFriendlyName(this.contentPath.substring(this.contentPath.lastIndexOf("/") + 1));
    }
    
    public String getContentPath()
    {
        return this.contentPath;
    }
    
    public String getCustomerName()
    { 
        return this.customerName;
    }
    public List<CertificationProgramParameter> getCertificationProgramParameters()
    {
        return CollectionUtils.copySyncronous(this.certificationProgramParameters);
    }
    
    public boolean isCertificationProgram()
    {   
        return isCertificationProgram;
    }

    public boolean isRecordPlaybackSupported()
    {   
        return isRecordPlaybackSupported;
    }
    public ProjectAlertSuppressionSupport getProjectAlertSupport()
    {
        return projectAlertSuppressionSupport;
    }
   public  Integer getTimeoutToAquireDevice(){
        return timeoutToAquireDevice;
    }

    public String getUploadAppTestcase()
    {
        return uploadAppTestcase;
    }
    public Collection<Integer> getDependentProjectIDs()
    {
        return CollectionUtils.copySyncronous(this.dependentProjectIDs);
    }
    
    /**
     * Always returns a new empty map; nothing parsed feeds it.
     */
    public Map<String, Map<Integer, String>> getDeviceAttributes()
    {
        return new HashMap<String, Map<Integer,String>>();
    }
    
    public Collection<ScriptParameter<?>> getProjectVariables()
    {
        return CollectionUtils.copySyncronous(this.projectVariables);
    }
    
    public Collection<ErrorCode> getErrorCodes()
    {
        return CollectionUtils.copySyncronous(this.errorCodes);
    }
    
    public Collection<ErrorCategory> getErrorCategories()
    {
        return CollectionUtils.copySyncronous(this.errorCategories);
    }
    
    public Collection<TransactionErrorCode> getTransactionErrorCodes()
    {
        return CollectionUtils.copySyncronous(this.transactionErrorCodes);
    }

    public Map<String, Collection<String>> getDeviceImplementations()
    {
        return CollectionUtils.copySyncronous(this.devices_implemetations);
    }
    
    public Map<Integer, String> getDeviceGUIDs()
    {
        return CollectionUtils.copySyncronous(this.devices_GUID);
    }
    public Map<String, ArrayList<Integer>> getDeviceGUIDMcdMap()
    {
        return CollectionUtils.copySyncronous(this.devices_mcdMap);
    }

    @Override
    public synchronized void parse(String content) throws ParserException
    {
        // Reset the state left by any previous parse
        this.devices.clear();
        this.cleanupTestCases.clear();
        this.projectVariables.clear();
        this.errorCodes.clear();
        this.transactionErrorCodes.clear();
        this.errorCategories.clear();
        this.dependentProjectIDs.clear();
        this.certificationProgramParameters.clear();
        this.isCertificationProgram = false;
        this.isRecordPlaybackSupported= false;
        // timeoutToAquireDevice and projectAlertSuppressionSupport are not reset here, so they
        // keep values from an earlier parse unless this content supplies new ones.
        this.uploadAppTestcase =null;
        this.projectID = 0;
        this.contentPath = "";
        this.customerName = "";
        this.devices_implemetations.clear();
        this.devices_GUID.clear();
        this.devices_mcdMap.clear();
        
        // The whole text becomes one DataNode tree. A failure here surfaces as the declared
        // ParserException after the reset above has already emptied the fields.
        DataNode rootNode = DataNode.fromXML(content);
        String currentKey = DataNodeUtils.buildPath(new String[]
{ "project", "devices", "device" });
        for (DataNode deviceNode : DataNodeUtils.getChildren(rootNode, currentKey))
        {
            String mcd = DataNodeUtils.getValue(deviceNode, "mcd");
            String packageID = DataNodeUtils.getValue(deviceNode, "package_instance_id");
            try
            {
                int packageIDInt;

                // A missing or empty package ID is stored as 0, so mcd "12" with no package ID
                // gives 12 → 0. A non-numeric package ID or device number throws
                // NumberFormatException, which skips only this device. A repeated mcd overwrites
                // the earlier entry.
                if (packageID != null && packageID.length() > 0)
                {
                    packageIDInt = Integer.valueOf(packageID);
                } else
                {
                    packageIDInt = 0;
                }
                devices.put(Integer.valueOf(mcd), packageIDInt);

            } catch (NumberFormatException e)
            {

                Log.error(e);
            }

        }

        currentKey = DataNodeUtils.buildPath(new String[]{"project","implementations","implementation"});
        for (DataNode deviceNode : DataNodeUtils.getChildren(rootNode, currentKey))
        {
            String deviceGUID = DataNodeUtils.getValue(deviceNode, "device_guid");
            String commaSeperatedDeviceImplementation = DataNodeUtils.getValue(deviceNode, "implementation_name");
            String commaSeperatedDeviceGUID = DataNodeUtils.getValue(deviceNode, "guid_associated_mcd");
            ArrayList<String> deviceImplementaions = new ArrayList<String>();
            // Names are split on commas without trimming, so "a, b" yields "a" and " b". A blank
            // value leaves the list empty, but the GUID is still recorded at the end of the loop.
            if(!StringUtil.isBlank(commaSeperatedDeviceImplementation))
            {
                for(String deviceImplementation : commaSeperatedDeviceImplementation.split(","))
                {
                    deviceImplementaions.add(deviceImplementation);
                }
            }
            if(!StringUtil.isBlank(commaSeperatedDeviceGUID))
            {
                // Each device number is parsed on its own. One that fails, such as " 2" from "1,
                // 2", is logged and skipped while the others are kept. A number listed under two
                // GUIDs keeps the later GUID in devices_GUID but appears in both lists of
                // devices_mcdMap.
                for(String deviceMCDGUID : commaSeperatedDeviceGUID.split(","))
                {
                    try{
                        devices_GUID.put(Integer.parseInt(deviceMCDGUID), deviceGUID);
                        ArrayList<Integer> deviceMcdList;
                        if(devices_mcdMap.containsKey(deviceGUID))
                        {
                            deviceMcdList=devices_mcdMap.get(deviceGUID);
                        }
                        else
                        {
                            deviceMcdList=new ArrayList<Integer>();
                            devices_mcdMap.put(deviceGUID, deviceMcdList);
                        }
                        deviceMcdList.add(Integer.parseInt(deviceMCDGUID));

                    }catch(Exception e)
                    {
                        Log.error(this.getClass(), "ProjectParse", "Parsing error for GUID:"+deviceGUID+" mcd:"+deviceMCDGUID);
                    }
                }
            }
            // A GUID that appears in two entries keeps only the later implementation list.
            devices_implemetations.put(deviceGUID,deviceImplementaions);
        }


        currentKey = DataNodeUtils.buildPath(new String[] { "project", "cleanup", "test" });
        for (DataNode node : DataNodeUtils.getChildren(rootNode, currentKey))
        {
            // Every test element yields a CleanupTestCase, even when it has no valid status
            // children; in that case every device reads as DEFAULT.
            String classPath = DataNodeUtils.getValue(node, "path");
            Map<Integer, CleanupTestCase.Status> statuses = new HashMap<Integer, CleanupTestCase.Status>();
            for (DataNode nd : DataNodeUtils.getChildren(node, "status"))
            {
                try
                {
                    // An unknown or missing value falls back to Status.DEFAULT without an
                    // exception; only a missing or non-numeric mcd drops the status, through
                    // NumberFormatException.
                    CleanupTestCase.Status status = CleanupTestCase.Status.value(DataNodeUtils.getValue(nd, "value"));

                    Integer mcd = Integer.valueOf(DataNodeUtils.getValue(nd, "mcd"));
                    statuses.put(mcd, status);

                } catch (NumberFormatException e)
                {

                    Log.error(e);

                }
            }
            cleanupTestCases.add(new CleanupTestCase(classPath, statuses));
        }
        currentKey = DataNodeUtils.buildPath(new String[] { "project", "parameters", "parameter" });
        for (DataNode node : DataNodeUtils.getChildren(rootNode, currentKey))
        {
            projectVariables.add(ScriptParameter.fromDataNode(node));
        }
        currentKey = DataNodeUtils.buildPath(new String[] { "project", "transaction_error_code", "transaction_error_code" });
        for(DataNode node : DataNodeUtils.getChildren(rootNode, currentKey))
        {
            TransactionErrorCode code = TransactionErrorCode.fromDataNode(node);
            transactionErrorCodes.add(code);
        }
        currentKey = DataNodeUtils.buildPath(new String[] { "project", "error_codes", "error_code" });
        for(DataNode node : DataNodeUtils.getChildren(rootNode, currentKey))
        {
            ErrorCode code = ErrorCode.fromDataNode(node);
            errorCodes.add(code);
            // Each error code's category is added as well, so categories referenced only by codes
            // are present. Both collections are hash sets, so entries that are equal under equals
            // are kept once.
            errorCategories.add(code.getCategory());
        }
        currentKey = DataNodeUtils.buildPath(new String[] { "project", "error_categories", "error_category" });
        for(DataNode node : DataNodeUtils.getChildren(rootNode, currentKey))
        {
            String categoryName = DataNodeUtils.getValue(node, "name");
            errorCategories.add(ErrorCategory.factory(categoryName));
        }
        // Collects the text of each id under the dependency project elements; a non-numeric one is
        // logged and skipped.
        currentKey = DataNodeUtils.buildPath(new String[] { "project", "dependencies", "project", "id" });
        for(String value : DataNodeUtils.getValues(rootNode, currentKey))
        {
            try {
                this.dependentProjectIDs.add(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                Log.error(e);
            }
        }
        currentKey = DataNodeUtils.buildPath(new String[] { "project", "certification", "enabled" });
        // Boolean.valueOf gives true only for "true" in any letter case; anything else, including
        // null, gives false.
        this.isCertificationProgram = Boolean.valueOf(DataNodeUtils.getValue(rootNode, currentKey));
        
        currentKey = DataNodeUtils.buildPath(new String[] { "project", "recordPlayback", "enabled" });
        this.isRecordPlaybackSupported = Boolean.valueOf(DataNodeUtils.getValue(rootNode, currentKey));

        try {

            // A missing or non-numeric timeout throws NumberFormatException here and is only
            // traced, leaving the field at its previous value (0 on a new parser).
            currentKey = DataNodeUtils.buildPath(new String[] { "project", "options", "timeout_to_aquire_device" });
            this.timeoutToAquireDevice = Integer.valueOf(DataNodeUtils.getValue(rootNode, currentKey));
        } catch (NumberFormatException e) {
            Log.trace(this.getClass(),"Info","Timeout value not found in the project xml, using the default value of LiveTest server.");
        }

        currentKey = DataNodeUtils.buildPath(new String[] { "project", "certification", "upload_app_testcase" });
        // Stored exactly as read, with no check; it was reset to null above.
        this.uploadAppTestcase = DataNodeUtils.getValue(rootNode, currentKey);
        
        currentKey = DataNodeUtils.buildPath(new String[] { "project", "certification", "parameters", "parameter" });
        for(DataNode node : DataNodeUtils.getChildren(rootNode, currentKey))
        {
            this.certificationProgramParameters.add(CertificationProgramParameter.fromDataNode(node));
        }
        // Sorting after all parameters are added makes the stored order follow sequence number
        // rather than document order.
        Collections.sort(this.certificationProgramParameters, s_certificationProgramParameterComparator);
        currentKey = DataNodeUtils.buildPath(new String[] { "project", "id" });
        try {
            // On failure, projectID stays at the 0 set during the reset.
            this.projectID = Integer.valueOf(DataNodeUtils.getValue(rootNode, currentKey));
        } catch (NumberFormatException e) {
            Log.error(e);
        }
        this.customerName = DataNodeUtils.getValue(rootNode, DataNodeUtils.buildPath(new String[] { "project", "customer_name" }));
        // Reads the key "project.content", the same string ProjectGenerator writes as
        // PROJECT_CONTENT_KEY. It then drops the first character of the normalized path, so a
        // value such as "/acme/demo" becomes "acme/demo", which getName then works on.
        this.contentPath = NameUtils.getNormalizedPath(DataNodeUtils.getValue(rootNode, "project.content")).substring(1);
        
        currentKey = DataNodeUtils.buildPath(new String[] { "project", "alertSuppression" });
        // With several alertSuppression children the last one wins. With none, an instance from an
        // earlier parse is kept, and a default instance is created only when the field is still
        // null.
        for(DataNode dataNode : DataNodeUtils.getChildren(rootNode, currentKey))
        {
            projectAlertSuppressionSupport = ProjectAlertSuppressionSupport.fromDataNode(dataNode);
        }
        if(projectAlertSuppressionSupport == null)
        {
            projectAlertSuppressionSupport = new ProjectAlertSuppressionSupport();
        }
    }
}
