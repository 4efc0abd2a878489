package shm.mobile.shmessenger;

import javax.microedition.lcdui.Image;

import unnamed.IconLabelItem;

public final class ImageItem extends IconLabelItem
{	
	public int id;
	public String label3;
	public int width3;
	
	public ImageItem(int id, String label, Image icon)
	{
		super(label, icon);
		label3 = label;
		this.id = id;
		this.label = label;
	}
}
