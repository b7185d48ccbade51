/*
 * Looks up one device by its number, locks it, prints its installed applications and uninstalls
 * one package, then unlocks it and shuts down the global context whether or not a step threw.
 */
package com.mc.api.examples;

import com.mc.api.common.GlobalContext;
import com.mc.api.device.Device;

public class ExampleProgram {

	public static void main(String[] args) {
		
		GlobalContext.getGlobalContext();
		Device device = null;
		try {
			int mcd = 8428;
			device = Device.get(mcd);
			device.lock();
			
			if(device.isLocked()){
				System.out.print(device.listApplicationsOnDevice());
				device.uninstallApplication("com.example.sampleapp");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(device != null && device.isLocked())
				device.unlock();
			
			GlobalContext.getGlobalContext().shutdown();
		}
		
		
	}

}
