/*
 * Keeps a local cache of usage counters for the signed-in Muser: user and customer totals and
 * daily totals in seconds, and trial minutes used. The constructor seeds the cache from the
 * tracked MuserUsage objects and then registers the instance as a network listener. After that,
 * each UserUsageUpdate message overwrites the cached values and is forwarded to the device-time
 * callback for every affected MuserUsage. Query methods resolve a MuserUsage by ID through
 * DataAccess and either derive answers locally (trial minutes left, expiry, block status) or ask
 * the server with a synchronous request and a timeout argument of 30.
 */
package com.mc.test.common;

import com.mc.common.FileUtil;
import com.mc.common.Log;
import com.mc.common.event.callback.IDeviceTimeEvent;
import com.mc.common.util.NumberUtils;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.UserAvailableTimeRequest;
import com.mc.netobjects.UserAvailableTimeResponse;
import com.mc.netobjects.UserLockValidRequest;
import com.mc.netobjects.UserLockValidResponse;
import com.mc.netobjects.UserUsageUpdate;
import com.mc.obmodel.AccountType;
import com.mc.obmodel.Customer;
import com.mc.obmodel.CustomerPackageInstance;
import com.mc.obmodel.CustomerTrial;
import com.mc.obmodel.CustomerUsage;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Muser;
import com.mc.obmodel.MuserUsage;
import com.mc.obmodel.SimCardPackageInstance;

import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * This class has been created to track user time across packages
 */
public class TimeManager implements INetMessageEvent { protected DataAccess m_dataAccess = null;
						      /**
						       * Optional listener set through setTimeEventCallback; while it is
						       * null, usage updates still refresh the cache but nobody is
						       * notified.
						       */
						      protected IDeviceTimeEvent m_timeEventCallback = null;
						      /**
						       * Epoch milliseconds; holds the construction time until the first
						       * usage update arrives, then the arrival time of the latest update.
						       */
						      protected long m_lastUpdated = System.currentTimeMillis();
						      /**
						       * Static, so once any instance has run the blocked-trial check,
						       * every instance in the process reuses the result stored in
						       * s_isBlockedCustomer.
						       */
						      protected static boolean s_checkedBlockedCustomer = false;
						      protected static boolean s_isBlockedCustomer = false;

    /**
     * key:value == muserUsage.getID():seconds (user current usage in seconds)
     */
    protected Hashtable<Integer, Integer> m_currentMuserUsageSec = new Hashtable<Integer, Integer>();  
    /**
     * key:value == muserUsage.getID():seconds (user current daily usage in seconds)
     */
    protected Hashtable<Integer, Integer> m_currentDailyMuserUsageSec = new Hashtable<Integer, Integer>();

    /**
     * key:value == customerUsage.getID():seconds (customer current usage in seconds)
     */
    protected Hashtable<Integer, Integer> m_currentCustomerUsageSec = new Hashtable<Integer, Integer>(); 
    /**
     * key:value == customerUsage.getID():seconds (customer current daily usage in seconds)
     */
    protected Hashtable<Integer, Integer> m_currentDailyCustomerUsageSec = new Hashtable<Integer, Integer>();

    /**
     * key:value == customerTrialID:minutes (customer current trial usage in minutes)
     */
    protected Hashtable<Integer, Integer> m_currentTrialUsageMin = new Hashtable<Integer, Integer>(); 

    /**
     * The maps are keyed by object ID, and several objects can share one key. For example, two
     * MuserUsage rows on the same CustomerUsage write the same customer key twice, and the later
     * row wins.
     */
    public TimeManager(DataAccess dataAccess)
    { m_dataAccess = dataAccess;

      for (MuserUsage userUsage : (MuserUsage[]) m_dataAccess.getTrackingObjects(MuserUsage.class))
      {
	// Only usage rows that belong to the current DataAccess user are cached; rows for other users
	// are skipped.
	if(userUsage.getMuserID()==m_dataAccess.getMuser().getID())
	{ m_currentMuserUsageSec.put(userUsage.getID(),     userUsage.getCurrentUsageInSeconds());		// update m_currentMuserUsage
	  m_currentDailyMuserUsageSec.put(userUsage.getID(),userUsage.getCurrentDailyUsageInSeconds());	// update m_currentDailyMuserUsage

	  CustomerUsage customerUsage = userUsage.getCustomerUsage();
	  if(customerUsage != null)
	  { m_currentCustomerUsageSec.put(customerUsage.getID(),     customerUsage.getCurrentUsageInSeconds()); 	   // update m_currentCustomerUsage
	    m_currentDailyCustomerUsageSec.put(customerUsage.getID(),customerUsage.getCurrentDailyUsageInSeconds());// update m_currentDailyCustomerUsage

	    // customerUsage could also be the Trial customerUsage
	    CustomerPackageInstance cpi = customerUsage.getCustomerPackageInstance();
	    // Trial minutes are keyed by the CustomerTrial ID, not by a usage ID, so getTrialTimeMin
	    // must be called with trial.getID().
	    if(cpi != null)
	    { CustomerTrial customerTrial = cpi.getCustomerTrial();
	      if(customerTrial != null)
	      { m_currentTrialUsageMin.put(customerTrial.getID(), customerTrial.getMinutesUsed()); }
	    }
	  }
	}
      }

      // Registration happens after seeding, so any update that arrives later overwrites the seeded
      // values rather than being replaced by them.
      m_dataAccess.getDataNetwork().addMessageListener(this);
    }
    
    /**
     * Partial messages are ignored; the cache changes only when a complete message arrives.
     */
    @Override
    public void netMessagePartialEvent(NetSession netSession, NetMessage newMessage)
    {  }

    public void setTimeEventCallback(IDeviceTimeEvent callback)
    { m_timeEventCallback = callback; }
    
    /**
     * Messages that UserUsageUpdate.factory cannot turn into an update give null and are ignored,
     * so other traffic on the shared network passes through untouched.
     */
    @Override
    public void netMessageCompleteEvent(NetSession netSession, NetMessage netMessage)
    { UserUsageUpdate userUsageUpdate = null;

      userUsageUpdate = UserUsageUpdate.factory(netMessage);
      if (userUsageUpdate != null) // if UserUsageUpdate object
      { // all of these muserUsage/customerUsage/customerTrial going to be for my user
	m_currentMuserUsageSec.put(userUsageUpdate.getUserUsageID(),    userUsageUpdate.getUserCurrentUsageInSeconds());	      // update m_currentMuserUsage
	m_currentDailyMuserUsageSec.put(userUsageUpdate.getUserUsageID(),userUsageUpdate.getUserCurrentDailyUsageInSeconds());	      // update m_currentDailyMuserUsage
	m_currentCustomerUsageSec.put(userUsageUpdate.getCustomerUsageID(), userUsageUpdate.getCustomerCurrentUsageInSeconds()); 	      // update m_currentCustomerUsage
	m_currentDailyCustomerUsageSec.put(userUsageUpdate.getCustomerUsageID(),userUsageUpdate.getCustomerCurrentDailyUsageInSeconds());     // update m_currentDailyCustomerUsage
	// The trial entry is written on every update, whatever trial ID the message carries.
	m_currentTrialUsageMin.put(userUsageUpdate.getCustomerTrialID(),	userUsageUpdate.getCustomerTrialMinutesUsed());	      // update m_currentTrialUsageMin
	m_lastUpdated = System.currentTimeMillis();

	// For a project-based customer this returns every tracked MuserUsage, so one update triggers
	// one callback per tracked usage, all carrying the same update object.
	MuserUsage[] muserUsages = getMuserUsagesToRefresh(userUsageUpdate.getUserUsageID());

	for (MuserUsage muserUsage : muserUsages)
	{ if (muserUsage != null)
	  { CustomerUsage customerUsage = muserUsage.getCustomerUsage();
	    if (customerUsage != null)
	    { // send device time update to all device listeners
	      // The callback receives the update message itself, so listeners read the new counters
	      // from it rather than from the cache maps.
	      fireDeviceTimeUpdate(muserUsage, customerUsage, userUsageUpdate);
	      Log.debug2("User Usage Update Received",
			 "UserUsageID: " + userUsageUpdate.getUserUsageID() + ", User Current Usage: " + userUsageUpdate.getUserCurrentUsageInSeconds() + ", User Recurring Allowance: " + muserUsage.getRecurringMonthlyAllowance() + ", User Current Daily Usage: " + userUsageUpdate.getUserCurrentDailyUsageInSeconds() + ", User Daily Recurring Allowance: " + muserUsage.getRecurringDailyAllowance() + ", CustomerUsageID: " + userUsageUpdate.getCustomerUsageID() + ", Customer Current Usage: " + userUsageUpdate.getCustomerCurrentUsageInSeconds() + ", Customer Recurring Allowance " + customerUsage.getRecurringMonthlyAllowance() + ", Customer Current Daily Usage: " + userUsageUpdate.getCustomerCurrentDailyUsageInSeconds() + ", Customer Daily Recurring Allowance " + customerUsage.getRecurringDailyAllowance());    
	    }
	    else
	    { Log.error("Could not send device time update for MuserUsage ID '" + muserUsage.getID() + "'"); }
	  }
	  else
	  { Log.error("Could not send device time update for unknown MuserUsage ID"); }
	}
	
      }
    }

    /**
     * Get an array of MuserUsage objects to be refreshed
     * @param userUsageID
     */
    private MuserUsage[] getMuserUsagesToRefresh(int userUsageID) {

	// An empty array is the result when the ID is not found, so the caller's loop fires no
	// callbacks.
	MuserUsage[] muserUsages = new MuserUsage[0];

	// get MuserUsage object for userUsageID
	MuserUsage muserUsage = ((MuserUsage)m_dataAccess.findObject(MuserUsage.class, userUsageID));
	if (muserUsage != null)
	{
	    // if the user's customer is project based => refresh all MuserUsage
	    Muser user = muserUsage.getMuser();
	    Customer customer = user.getCustomer();

	    AccountType accountType = customer.getAccountType();
	    // trimToEmpty turns a null name into "" and strips padding, so " Project-Based " matches
	    // while "project-based" does not, because equals is case-sensitive.
	    if (accountType != null && "Project-Based".equals(StringUtils.trimToEmpty(accountType.getName())))
	    {
		// return all muser usages that we are tracking.
		muserUsages = (MuserUsage[])m_dataAccess.getTrackingObjects(MuserUsage.class);
	    }
	    else
	    {
		// return muser usage for the user that was updated
		muserUsages = new MuserUsage[]{ muserUsage };
	    }
	}


	return muserUsages;
    }

    /**
     * This is the number of distinct user-usage IDs cached so far; it can grow when updates name
     * IDs that were not seeded.
     */
    public int getNumberOfPackages()
    { return m_currentMuserUsageSec.size(); }
    
    public long getLastUpdated()
    { return m_lastUpdated; }

    /**
     * Returns "Unknown" when the usage, its CustomerUsage or its package instance is missing, or
     * when any lookup throws.
     */
    public String getPackageName(int userUsageID)
    { MuserUsage userUsage = ((MuserUsage)m_dataAccess.findObject(MuserUsage.class, userUsageID));
      
      String packageName = "Unknown";
      
      try
      { if(userUsage != null
	&& userUsage.getCustomerUsage() != null
	&& userUsage .getCustomerUsage().getPackageInstance() != null)
	   packageName = userUsage.getCustomerUsage().getPackageInstance().getName();
      }
      catch(Exception e)
      { Log.error(e);
      	e.printStackTrace();
      }
      
      return packageName;
    }

    /**
     * Scans the CustomerUsage's MuserUsage list and returns the first one owned by the current
     * DataAccess user; it logs and returns null when none matches.
     */
    public MuserUsage getUserUsageObject(CustomerUsage customerUsage)
    { for (MuserUsage muserUsage : customerUsage.getMuserUsages())
      { if (muserUsage.getMuserID()==m_dataAccess.getMuser().getID())
	{ return muserUsage; }
      }

      Log.error("No MuserUsage object found corresponding to CustomerUsage object id '" + customerUsage.getID() + "'" );
      return null;
    }

    /**
     * Any missing link in the chain, including an unknown userUsageID, raises an exception that is
     * logged, and the empty array is returned.
     */
    public SimCardPackageInstance[] getPackageSims(int userUsageID)
    { MuserUsage userUsage = ((MuserUsage)m_dataAccess.findObject(MuserUsage.class, userUsageID));
      SimCardPackageInstance[] simPins = new SimCardPackageInstance[0];
      
      try
      { simPins = userUsage.getCustomerUsage().getPackageInstance().getSimCardPackageInstances(); }
      catch(Exception e)
      { 
    	  Log.error(e);
      	e.printStackTrace();
      }
      
      return simPins;
    }

  /**
   * Used to get the CustomerTrial ID
   * @param userUsageID
   */
    public int getCustomerTrialID(int userUsageID) {
	MuserUsage userUsage = ((MuserUsage)m_dataAccess.findObject(MuserUsage.class, userUsageID));
	// The value 0 is returned when the usage, its CustomerUsage or its customer package instance
	// is missing.
	int customerTrialID = 0;

	try {
	    if (userUsage != null && userUsage.getCustomerUsage() != null) {
		CustomerPackageInstance cpi =
		    userUsage.getCustomerUsage().getCustomerPackageInstance();

		if (cpi != null) {
		    customerTrialID = cpi.getCustomerTrialID();
		}
	    }
	} catch (Exception e) {
	    Log.error(e);
	    e.printStackTrace();
	}

	return customerTrialID;
    }

    /**
     * If this is a trial customer then get the remaining minutes
     * else return 0
     */
    public int getRemainingTrialMinutes(int userUsageID) {
	MuserUsage userUsage = ((MuserUsage)m_dataAccess.findObject(MuserUsage.class, userUsageID));
	int trialMinutes = 0;

	try
	{ if (userUsage != null && userUsage.getCustomerUsage() != null) {
		CustomerPackageInstance cpi =
		    userUsage.getCustomerUsage().getCustomerPackageInstance();

		if (cpi != null) {
		    CustomerTrial trial = cpi.getCustomerTrial();

		    if (trial != null) {
			// The allowance comes from the trial object, while minutes used come from the cache.
			// For example, 120 allowed and 45 cached gives 75; a trial absent from the cache
			// counts as 0 used and gives the full 120; usage above the allowance gives a negative
			// result.
			trialMinutes = (trial.getMinutesForTrial() - getTrialTimeMin(trial.getID()));
		    }
		}
	    }
	} catch (Exception e) {
	    Log.error(e);
	    e.printStackTrace();
	}

	return trialMinutes;
    }
    
    /**
     * If this package is a trial package, 
     * compare the trial expire date with today date to know if it expired or not
     * @param userUsageID
     */
    public boolean isCustomerTrialExpired(int userUsageID) {
	boolean expired = false;
	MuserUsage userUsage = ((MuserUsage)m_dataAccess.findObject(MuserUsage.class, userUsageID));

	try {
	    if (userUsage != null && userUsage.getCustomerUsage() != null) {
		CustomerPackageInstance cpi =
		    userUsage.getCustomerUsage().getCustomerPackageInstance();

		if (cpi != null) {
		    CustomerTrial trial = cpi.getCustomerTrial();

		    if (trial != null) { 
			// A trial counts as expired only when its expire date is strictly before now; an
			// exception here, such as a missing date, is logged and leaves false.
			expired = trial.getTrialExpireDate().before(new Date());
		   }
		}
	    }
	} catch (Exception e) {
	    Log.error(e);
	    e.printStackTrace();

	}

	return expired;
    }


    /**
     * Check to see if this is a blocked - trial customer
     */
    public boolean isCustomerTrialBlocked(int userUsageID)
    { boolean isCustomerExempt = false;

    /** Look for .track file in tmp and if customer ID differs from the one in the file
     * and the customer account is a trial , don't allow
     */
	if(!s_checkedBlockedCustomer)
	{   s_checkedBlockedCustomer = true;

	  	// The flag is set before the work, so only the first call per process does this check, and
	  	// whatever it decides is then returned for every later userUsageID.
	  	Customer customer = m_dataAccess.getCustomer();
	  	int currCustomerID = 0;
	  	int trackingFileCustomerID = 0;

	  	// With no customer, currCustomerID stays 0, the customer is not exempt, and 0 is what gets
	  	// written to a new tracking file.
	  	if(customer != null)
	  	{ currCustomerID = customer.getID();
	  	
	  	/**
	  	 * Check if the current customer is a free evaluation customer then it should be exempted from the trial check
	         * or
	         * Check if the current customer type is below 202, then it should be exempted from the trial check
	  	 */
	  	if(customer.getIsEvaluationCustomer() || customer.getCustomerType() < 202) 
	  	{
	  		// Evaluation customers and customers whose type is below 202 are never blocked; for
	  		// example, type 150 is exempt and type 202 is checked.
	  		isCustomerExempt = true;
	  	}
	  	}
	  	
	  	if(! isCustomerExempt)
	  	{
	  		String property = "java.io.tmpdir";

	  		String tempDir = System.getProperty(property);
	  		// The path is the temp directory string with ".track" appended directly, with no
	  		// separator added between them.
	  		String trackingFileName = tempDir + ".track";
	  		String trackingData = FileUtil.readFile(trackingFileName);
	  		// The first non-exempt run on a machine records its customer ID and treats it as a
	  		// match; later runs compare against that stored ID.
	  		if(trackingData == null || trackingData.length() == 0)
	  		{  FileUtil.writeFile(trackingFileName, "" + currCustomerID);
	  		   trackingFileCustomerID = currCustomerID;
	  		}
	  		else
	  		   trackingFileCustomerID = NumberUtils.intValue(trackingData);

	  		MuserUsage userUsage = ((MuserUsage)m_dataAccess.findObject(MuserUsage.class, userUsageID));

	  		try
	  		{ if (userUsage != null && userUsage.getCustomerUsage() != null) 
	  		  { CustomerPackageInstance cpi =
	  			userUsage.getCustomerUsage().getCustomerPackageInstance();
		
	  			  if (cpi != null) 
	  			  { CustomerTrial trial = cpi.getCustomerTrial();
		
	  			  	// Blocking needs both a trial on the package and a customer ID that differs
	  			  	// from the recorded one; a customer without a trial is never blocked.
	  			  	if (trial != null && currCustomerID != trackingFileCustomerID) 
	  			  	{ s_isBlockedCustomer = true; }
	  			  }
	  		  }
	  		}
	  		catch(Exception e)
	  		{Log.error(e);
	  		 e.printStackTrace();
	  		}
	  	}
	  	else
	  	{ s_isBlockedCustomer = false; }
	}
	// If an exception occurs during the trial lookup, this stays false, and because the check has
	// already been marked as run, false is cached for the rest of the process.
	return s_isBlockedCustomer;
    }


    protected void fireDeviceTimeUpdate(MuserUsage muserUsage, CustomerUsage customerUsage, UserUsageUpdate userUsageUpdate)
    { if(m_timeEventCallback != null)
      { m_timeEventCallback.eventDeviceTimeUpdate(muserUsage, customerUsage, userUsageUpdate); }
    }


    /**
     * These lookups return 0 for an ID that has never been cached, so an unknown usage looks the
     * same as zero usage.
     */
    protected int getMuserTimeSec(int muserUsageID)
    {
	if(m_currentMuserUsageSec.get(muserUsageID) != null)
	{ return m_currentMuserUsageSec.get(muserUsageID);
	}

	return 0;
    }

    protected int getMuserDailyTimeSec(int muserUsageID)
    {
	if(m_currentDailyMuserUsageSec.get(muserUsageID) != null)
	{ return m_currentDailyMuserUsageSec.get(muserUsageID);
	}

	return 0;
    }

    protected int getCustomerDailyTimeSec(int customerUsageID)
    {
	if(m_currentDailyCustomerUsageSec.get(customerUsageID) != null)
	{ return m_currentDailyCustomerUsageSec.get(customerUsageID);
	}

	return 0;
    }

    protected int getCustomerTimeSec(int customerUsageID)
    {
	if(m_currentCustomerUsageSec.get(customerUsageID) != null)
	{ return m_currentCustomerUsageSec.get(customerUsageID);
	}

	return 0;
    }

    protected int getTrialTimeMin(int customerTrialID)
    {
	if(m_currentTrialUsageMin.get(customerTrialID) != null)
	{ return m_currentTrialUsageMin.get(customerTrialID);
	}

	return 0;
    }

    /**
     * Gets available time for a specific user on a package instance
     * @param muserUsage
     */
    public UserAvailableTimeResponse getAvailableTime(MuserUsage muserUsage)
    { if(muserUsage.getCustomerUsage() != null)
		{ UserAvailableTimeRequest userAvailableTimeRequest = new UserAvailableTimeRequest();
	      userAvailableTimeRequest.setUserID(muserUsage.getMuserID());
	      userAvailableTimeRequest.setCustomerID(muserUsage.getMuser().getCustomerID());
       
	      userAvailableTimeRequest.setPackageInstanceID(muserUsage.getCustomerUsage().getPackageInstanceID());

	      // sendSync blocks the calling thread until a reply arrives or the timeout argument of 30
	      // runs out; a null message means no reply was received.
	      NetMessage msg = userAvailableTimeRequest.sendSync(m_dataAccess.getDataNetwork(), 30);
	      if(msg != null)
	      { UserAvailableTimeResponse response = UserAvailableTimeResponse.factory(msg);
	    return response;
	      }
		}
      return null;
    }
    
    /**
     * Gets available time for a specific user on a package instance
     */
    public UserAvailableTimeResponse getAvailableTime(int muserID, int customerID, int packageInstanceID)
    { UserAvailableTimeRequest userAvailableTimeRequest = new UserAvailableTimeRequest();
	userAvailableTimeRequest.setUserID(muserID);
	userAvailableTimeRequest.setCustomerID(customerID);
	userAvailableTimeRequest.setPackageInstanceID(packageInstanceID);

      NetMessage msg = userAvailableTimeRequest.sendSync(m_dataAccess.getDataNetwork(), 30);

      if(msg != null)
      { UserAvailableTimeResponse response = UserAvailableTimeResponse.factory(msg);
	    return response;
      }
      
      return null;
    }
    
  /**
   * Make sure that this user can lock this device
   * @param packageInstanceID
   * @param customerID
   * @param mUserID
   * @param deviceID
   */
    public boolean canLockDevice(int packageInstanceID, int customerID, int mUserID, int deviceID)
    { UserLockValidRequest userLockValidRequest = new UserLockValidRequest();
	userLockValidRequest.setCustomerID(customerID);
	userLockValidRequest.setUserID(mUserID);
	userLockValidRequest.setPackageInstanceID(packageInstanceID);
	userLockValidRequest.setDeviceID(deviceID);

      NetMessage msg = userLockValidRequest.sendSync(m_dataAccess.getDataNetwork(), 30);
      
      if(msg != null)
      { UserLockValidResponse response = UserLockValidResponse.factory(msg);
	if(response != null)
	   return response.getSuccess();
      }
      return false;
    }

    /**
   * Returns true if this user can lock the device for this package
   * @param userUsageID
   * @return boolean
   */
    public boolean canLockDevice(int userUsageID, int deviceID)
    { MuserUsage userUsage = ((MuserUsage)m_dataAccess.findObject(MuserUsage.class, userUsageID));

      // Unlike the four-argument overload, the customer ID comes from the CustomerUsage, and an
      // unknown usage or a missing CustomerUsage gives false without sending any request.
      if (userUsage != null && userUsage.getCustomerUsage() != null) {
	int packageInstanceID = userUsage.getCustomerUsage().getPackageInstanceID();
	int customerID = userUsage.getCustomerUsage().getCustomerID();
	int mUserID = userUsage.getMuserID();

	UserLockValidRequest userLockValidRequest = new UserLockValidRequest();
	userLockValidRequest.setCustomerID(customerID);
	userLockValidRequest.setUserID(mUserID);
	userLockValidRequest.setPackageInstanceID(packageInstanceID);
	userLockValidRequest.setDeviceID(deviceID);

      NetMessage msg = userLockValidRequest.sendSync(m_dataAccess.getDataNetwork(), 30);

	if (msg != null) {
	  UserLockValidResponse response = UserLockValidResponse.factory(msg);
	  if(response != null)
	    return response.getSuccess();
	}
      }
      return false;
    }

}
