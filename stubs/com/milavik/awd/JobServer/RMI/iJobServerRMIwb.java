/*
 * Stand-in for the maker's remote NetServer interface
 * (com.milavik.awd.JobServer.RMI.iJobServerRMIwb), which no registry serves. Written for this
 * project from its callers.
 */
package com.milavik.awd.JobServer.RMI;

import com.milavik.awd.util.whiteboard.wbDataset;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface iJobServerRMIwb extends Remote
{
	/** Runs the job the whiteboard names and returns the whiteboard after it ran. */
	public wbDataset runJob(wbDataset wb) throws RemoteException;

	public byte[] getImage(wbDataset wb) throws RemoteException;

	public void uploadSource(wbDataset wb, byte[] data) throws RemoteException;
}
