/*
 * Keeps a rolling list of at most MAX_STEPS event strings and drops the oldest one when the list
 * is full. It renders the list as numbered text joined by '#' and wraps the newest entry in a
 * service log message.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.os.Message;

import java.util.ArrayList;

public class ServiceTracker
{
    public static final int MAX_STEPS = 50;
	ArrayList<String> serviceEvents = new ArrayList<String>();
	
	public ServiceTracker()
	{
		
	}
	
	
	public void addStep(String s)
	{
		// With 50 entries stored, adding a 51st first removes index 0, so the size stays at 50.
		if(serviceEvents.size() >= MAX_STEPS)
		{
			serviceEvents.remove(0);
		}
		
		serviceEvents.add(s);
	}
	
	public void clear()
	{
		serviceEvents.clear();
	}
	
	@Override
	public String toString()
	{
		if(serviceEvents.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			
			for(int i = 0; i < serviceEvents.size(); i++)
			{
				sb.append(i);
				sb.append(". ");
				sb.append(serviceEvents.get(i));
				sb.append("#");
			}
			
			return sb.toString();
		}
		else
		{
			return "nix";
		}
	}
	
	/**
	 * Reads the last entry, so at least one addStep call must come after any clear.
	 */
	public Message getServiceLogMessage()
	{
		return MessageGenerator.buildServiceLogMessage(serviceEvents.get(serviceEvents.size() - 1));
	}
}
