package shm.mobile.shmessenger;

import unnamed.CheckBox;

public final class ContactInfo
{
	public int id;
	public String displayName = "";
	public String statusText = "";
	public boolean online;
	public boolean blocked;
	public boolean active;
	public CheckBox picture;
	
	public final String toString()
	{
		return displayName;
	}
}
