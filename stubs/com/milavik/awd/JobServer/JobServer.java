/*
 * Stand-in for the maker's JobServer (com.milavik.awd.JobServer.JobServer), which no registry
 * serves. Written for this project from its callers. Every call hands on to the NetServer
 * stand-in (nsLoader) and its job table.
 *
 * As a program it is the remote NetServer that NSRemoteInvoker looks up:
 *   JobServer [CONFIG=job table] [PORT=registry port] [NAME=bound name]
 * (defaults NetServer.xml, 1099, PrivateJobServer). It creates an RMI registry on this machine
 * and binds itself there, then serves until the process is stopped.
 */
package com.milavik.awd.JobServer;

import com.milavik.awd.JobServer.RMI.iJobServerRMIwb;
import com.milavik.awd.ns2.nsLoader;
import com.milavik.awd.util.StringHelpers;
import com.milavik.awd.util.whiteboard.wbDataset;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class JobServer implements iJobServerRMIwb
{
	// Held so that neither is collected while the program serves.
	private static Registry registry;
	private static JobServer served;

	/**
	 * Runs the job that the dataset names in its jobName child, if any, and marks the dataset's
	 * element complete.
	 */
	public void runJobs(wbDataset wb)
	{
		if (!StringHelpers.isBlank(wb.getChildText("jobName")))
			nsLoader.runJob(wb);
		wb.getElement().addAttribute("complete", "Y");
	}

	public wbDataset runJob(wbDataset wb)
	{
		nsLoader.runJob(wb);
		return wb;
	}

	public byte[] getImage(wbDataset wb)
	{
		return nsLoader.getImage(wb);
	}

	public void uploadSource(wbDataset wb, byte[] data)
	{
		nsLoader.uploadSource(wb, data);
	}

	public static void main(String[] args) throws Exception
	{
		String config = "NetServer.xml";
		int port = 1099;
		String name = "PrivateJobServer";
		for (String arg : args) {
			if (arg.startsWith("CONFIG="))
				config = arg.substring("CONFIG=".length());
			else if (arg.startsWith("PORT="))
				port = Integer.parseInt(arg.substring("PORT=".length()));
			else if (arg.startsWith("NAME="))
				name = arg.substring("NAME=".length());
		}

		// Clients reach the exported object at this host name: this machine.
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "localhost");

		nsLoader.startNetserver(new String[] { "CONFIG=" + config }, 1);
		if (!nsLoader.nsIsRunning())
			throw new IllegalStateException("The NetServer did not start with " + config);

		served = new JobServer();
		registry = LocateRegistry.createRegistry(port);
		registry.rebind(name, UnicastRemoteObject.exportObject(served, 0));
		System.out.println("JobServer " + name + " is serving on port " + port);
		// Serves until the process is stopped.
		Thread.currentThread().join();
	}
}
