package com.mc.common.event.callback;

import com.mc.netobjects.UserUsageUpdate;
import com.mc.obmodel.CustomerUsage;
import com.mc.obmodel.MuserUsage;

/**
 * Told when the server updates the device time used by the user and the customer.
 */
public interface IDeviceTimeEvent {

	void eventDeviceTimeUpdate(MuserUsage muserUsage, CustomerUsage customerUsage, UserUsageUpdate update);
}
