/*
 * Status item for a group, with a sort order and account id; groupName copies the constructor's
 * name.
 */
package shm.mobile.shmessenger;

import unnamed.StatusItem;

public final class ListEntry extends StatusItem
{	
    public int sortOrder;
    public String groupName;
    public int accountId;
    public ListEntry(String name)
    {
        super(name);
        groupName = name;
    }
}
