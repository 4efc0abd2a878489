package unnamed;

import java.util.Vector;

final class MessageQueue extends Thread {
    private Vector items = new Vector();

    final synchronized void enqueue(LinkTextItem item) {
        items.addElement(item);
        synchronized (this) {
            notify();
        }
    }

    final synchronized void dequeue(LinkTextItem item) {
        items.removeElement(item);
    }

    public final void run() {
        while (true) {
            // Waits for the next enqueue when empty, or when there has been no user activity for
            // 60 seconds.
            try {
                // checked under the lock that enqueue notifies with, so no enqueue is missed
                synchronized (this) {
                    if (items.size() == 0 || System.currentTimeMillis() > Screen.display.lastActivityTime + 60000L) {
                        wait();
                    }
                }
            } catch (Exception ignored) {}
            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {}

            // a copy, so a dequeue from another thread cannot shift the items under the loop
            Object[] copy;
            synchronized (this) {
                copy = new Object[items.size()];
                items.copyInto(copy);
            }
            for(int i = 0; i < copy.length; i++) {
                LinkTextItem item;
                // State 1 scrolls the text toward its end each second and flips to -1 at the end;
                // -1 scrolls it back and flips to 1 at the start.
                if ((item = (LinkTextItem)copy[i]).scrollState == 1) {
                    if (!item.scrollTowardEnd()) {
                        item.scrollState = -item.scrollState;
                    }
                } else if (item.scrollState == -1 && !item.scrollTowardStart()) {
                    item.scrollState = -item.scrollState;
                }
            }
        }
    }
}
