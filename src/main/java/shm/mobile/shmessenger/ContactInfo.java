/*
 * Mutable record of an account's credentials, flags and check box; toString yields just the user
 * id.
 */
package shm.mobile.shmessenger;

import unnamed.CheckBox;

public final class ContactInfo
{
	public int id;
	public String userId = "";
	public String password = "";
	public boolean invisible;
	public boolean enabled;
	public boolean active;
	public CheckBox checkBox;
	
	public final String toString()
	{
		return userId;
	}
}
