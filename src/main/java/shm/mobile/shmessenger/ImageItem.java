/*
 * Icon-labelled item for a user that adds a numeric id and presence; the user id serves as both
 * userId and label.
 */
package shm.mobile.shmessenger;

import javax.microedition.lcdui.Image;

import unnamed.IconLabelItem;

public final class ImageItem extends IconLabelItem
{	
	public int id;
	public String userId;
	public int presence;
	
	public ImageItem(int id, String userId, Image icon)
	{
		super(userId, icon);
		this.userId = userId;
		this.id = id;
		this.label = userId;
	}
}
