package shm.mobile.shmessenger;

import unnamed.StatusItem;

public final class ListEntry extends StatusItem
{	
    public int sortOrder;
    public String label2;
    public int count;
    public ListEntry(String c)
    {
        super(c);
        label2 = c;
    }
}
