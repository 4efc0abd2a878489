package unnamed;

import java.util.Vector;

/** A menu command. */
public final class Command2 extends IconLabelItem {

    /** Parent widget. */
    private Screen owner;

    /** An optional list of subcommands. */
    private Vector children;

    /** Constructor. */
    public Command2(Screen owner, String label) {
        super(label, null);
        this.owner = owner;
        this.label = label;
    }

    /** Accesses the widget that owns the command. */
    public final Screen getOwner() {
        return owner;
    }

    /**
     * (Optional) registers a submenu entry.
     * @param child subcommand to add
     */
    public final void addChild(Command2 child) {
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.addElement(child);
    }

    /** Accesses the submenu list. */
    public final Vector getChildren() {
        return children;
    }

    /** Controls whether the user can select the command. */
    public final void setEnabled(boolean value) {
        this.enabled = value;
    }
}
