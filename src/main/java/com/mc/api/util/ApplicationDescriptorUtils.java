/*
 * Reads a customer's applications from the server over the data network of a DataAccess and offers
 * lookups over them. fetchApplications makes the round trip and pairs each application with its
 * file descriptors. fetchApplicationByName and fetchUniqueApplication call it afresh and scan the
 * result, so each lookup costs a full list request. createApplicationDescriptor instead asks for
 * one application by ID. Failed list requests surface as BridgeException; bad arguments and a
 * missing single application surface as IllegalArgumentException.
 */
package com.mc.api.util;

import com.mc.common.Log;
import com.mc.common.device_bridge.BridgeErrorMessage;
import com.mc.common.device_bridge.BridgeException;
import com.mc.net.NetMessage;
import com.mc.netobjects.ApplicationDescriptor;
import com.mc.netobjects.ApplicationFileDescriptor;
import com.mc.netobjects.ApplicationInfoRequest;
import com.mc.netobjects.ApplicationInfoResponse;
import com.mc.netobjects.ListCustomerApplicationsRequest;
import com.mc.netobjects.ListCustomerApplicationsResponse;
import com.mc.obmodel.DataAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ApplicationDescriptorUtils
{
   /**
    * Returns the first descriptor whose name equals name exactly, case-sensitive, or null if none
    * does. The applications come from a HashSet, so if two applications share a name, which one is
    * returned is not fixed.
    */
   public static ApplicationDescriptor fetchApplicationByName(String name, DataAccess dataAccess) throws BridgeException
   {
      if (name == null)
      {
         throw new IllegalArgumentException("No name specified");
      }
      if (dataAccess == null)
      {
         throw new IllegalArgumentException("No data access specified");
      }

      for (ApplicationDescriptor descriptor: fetchApplications(dataAccess).getApplications())
      {
         if (name.equals(descriptor.getApplicationName()))
         {
            return descriptor;
         }
      }
      return null;
   }

   /**
    * Same scan as by name, but name, type and version must all match with equals. BridgeException
    * from the fetch propagates unchanged.
    */
   public static ApplicationDescriptor fetchUniqueApplication(String name, String type, String version, DataAccess dataAccess) throws BridgeException
   {
      if (name == null)
      {
         throw new IllegalArgumentException("No name specified");
      }
      if (type == null)
      {
         throw new IllegalArgumentException("No type specified");
      }
      if (version == null)
      {
         throw new IllegalArgumentException("No version specified");
      }
      if (dataAccess == null)
      {
         throw new IllegalArgumentException("No data access specified");
      }

      for (ApplicationDescriptor descriptor: fetchApplications(dataAccess).getApplications())
      {
         if (name.equals(descriptor.getApplicationName()) && type.equals(descriptor.getApplicationType()) && version.equals(descriptor.getApplicationVersion()))
         {
            return descriptor;
         }
      }
      return null;
   }

   /**
    * Sends one synchronous list request for the customer of dataAccess. It returns the descriptors
    * plus a map from application ID to that application's files. It throws BridgeException when
    * the reply is missing or unsuccessful, or when a file names an application ID that is not in
    * the list.
    */
   public static ApplicationsDetails fetchApplications(DataAccess dataAccess) throws BridgeException
   {
      if (dataAccess == null)
      {
         throw new IllegalArgumentException("No data access specified");
      }

      // A HashSet, so descriptors equal by equals appear once.
      Collection<ApplicationDescriptor> applications = new HashSet<ApplicationDescriptor>();
      Map<Integer, List<ApplicationFileDescriptor>> applicationFiles = new HashMap<Integer, List<ApplicationFileDescriptor>>();

      ListCustomerApplicationsRequest request = new ListCustomerApplicationsRequest();
      request.setCustomerID(dataAccess.getCustomer().getID());
      // The request is sent synchronously, so this call blocks the current thread until sendSync
      // returns.
      NetMessage response = request.sendSync(dataAccess.getDataNetwork(), 300);
      ListCustomerApplicationsResponse listCustomerApplicationsResponse = ListCustomerApplicationsResponse.factory(response);
      // A null factory result and a reply that reports failure are both treated as a fetch
      // failure.
      if (listCustomerApplicationsResponse != null && listCustomerApplicationsResponse.getSuccess())
      {
         ApplicationDescriptor[] appDescriptors = listCustomerApplicationsResponse.getApplicationDescriptor();
         if (appDescriptors != null && appDescriptors.length > 0)
         {
            for (ApplicationDescriptor appDescriptor: appDescriptors)
            {
               applications.add(appDescriptor);
               // Every listed application gets an empty list up front. An application without
               // files still appears in the map, and the file loop can detect an unknown
               // application ID by a null lookup.
               applicationFiles.put(appDescriptor.getApplicationID(), new ArrayList<ApplicationFileDescriptor>());
            }

            ApplicationFileDescriptor[] appFiles = listCustomerApplicationsResponse.getApplicationFileDescriptor();
            if (appFiles != null && appFiles.length > 0)
            {
               for (ApplicationFileDescriptor appFile: appFiles)
               {
                  // Example: applications with IDs 1 and 2 and files for IDs 1, 1 and 2 give
                  // {1=[f1,f2], 2=[f3]}. A file for ID 3 logs the mismatch and throws
                  // APP_DATA_INCONSISTENT, and nothing built so far is returned.
                  List<ApplicationFileDescriptor> fileList = applicationFiles.get(appFile.getApplicationID());
                  if (fileList == null)
                  {
                     Log.error("Application data inconsistent: there is no application for application file with ID " + appFile.getAppFileID() + ". Expected application ID is " + appFile.getApplicationID());
                     throw new BridgeException(BridgeErrorMessage.APP_DATA_INCONSISTENT);
                  }
                  fileList.add(appFile);
               }
            }
            return new ApplicationsDetails(applications, applicationFiles);
         }
         else
         {
            // A successful reply with no applications yields immutable empty collections; file
            // descriptors are not read in this case. Adding to these collections throws
            // UnsupportedOperationException.
            return new ApplicationsDetails(Collections.<ApplicationDescriptor>emptySet(), Collections.<Integer, List<ApplicationFileDescriptor>>emptyMap());
         }
      }
      else
      {
         throw new BridgeException(BridgeErrorMessage.APP_CANT_FETCH_APPLICATIONS);
      }
   }

   /**
    * Result holder for fetchApplications. The applications collection is fixed at construction,
    * while the file map can be swapped through setApplicationFiles. Both are stored as given, so
    * holders of the original references see the same objects.
    */
   public static class ApplicationsDetails
   {
      private final Collection<ApplicationDescriptor> m_applications;
      private Map<Integer, List<ApplicationFileDescriptor>> m_applicationFiles;

      private ApplicationsDetails(Collection<ApplicationDescriptor> applications, Map<Integer, List<ApplicationFileDescriptor>> applicationFiles)
      {
         m_applications = applications;
         m_applicationFiles = applicationFiles;
      }

      public Map<Integer, List<ApplicationFileDescriptor>> getApplicationFiles()
      {
         return m_applicationFiles;
      }

      public void setApplicationFiles(Map<Integer, List<ApplicationFileDescriptor>> applicationFiles)
      {
         m_applicationFiles = applicationFiles;
      }

      public Collection<ApplicationDescriptor> getApplications()
      {
         return m_applications;
      }
   }

   /**
    * Fetches a single application by ID with one synchronous request. IDs of zero or less are
    * rejected before anything is sent. A missing reply or descriptor is reported as
    * IllegalArgumentException, and this method declares no BridgeException.
    */
   public static final ApplicationDescriptor createApplicationDescriptor(DataAccess dataAccess, int applicationID)
   {
      if (applicationID <= 0)
      {
         throw new IllegalArgumentException("No application specified");
      }

      ApplicationInfoRequest request = new ApplicationInfoRequest();
      request.setApplicationID(applicationID);
      ApplicationInfoResponse response =
            ApplicationInfoResponse.factory(request.sendSync(dataAccess.getDataNetwork()));
      if (response != null && response.getApplicationDescriptor() != null)
      {
         return response.getApplicationDescriptor();
      }
      throw new IllegalArgumentException("No application found");
   }
}
