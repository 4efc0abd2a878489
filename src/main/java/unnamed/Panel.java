/*
 * Base for elements that a Container owns and asks to position, size and refresh.
 */
package unnamed;

public abstract class Panel {
	
	protected Container owner;	
	
	protected void setParent(final Container owner) {
		this.owner = owner;
	}
	
	public abstract void setPosition(final int x, final int y);
	
	public abstract void setSize(final int width, final int height);
		
	public abstract void update();
			
}
