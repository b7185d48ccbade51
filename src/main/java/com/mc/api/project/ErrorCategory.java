package com.mc.api.project;

import java.util.HashMap;
import java.util.Map;

/**
 * @class ErrorCategory
 * Error categories are used for mapping customer-facing error codes to real location/device/network/... error categories.
 */
public class ErrorCategory 
{

	/**
	 * Shared instances, one per category name.
	 */
	static Map<String, ErrorCategory> categories = new HashMap<String, ErrorCategory>();
	
	/**
	 * @param category the category name
	 * @return the shared instance for the category name, created on first request
	 */
	public static ErrorCategory factory(String category)
	{
		// The unlocked check returns existing categories without taking the lock. The second check
		// under the lock makes sure two threads can't both create an instance for one name.
		if (!categories.containsKey(category))
		{
			synchronized (categories)
			{
				if (!categories.containsKey(category)) 
				{	 
					categories.put(category, new ErrorCategory(category));
				}
			}
		}
		
		return categories.get(category);
	}
	
	private ErrorCategory(String name)
	{
		this.name = name;
	}
		
	private final String name;
	public String getName()
	{
		return name;
	}
}
