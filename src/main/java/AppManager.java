/*
 * Boots the game as a MIDlet and hosts its one full-screen canvas, whose paint and key events go
 * to whichever Screen setScreen last installed. A frame thread loops about every 40 ms. Each pass
 * takes at most one posted action off the front of the shared queue and runs it through
 * AppMain.performAction, then advances the screen and asks for a repaint, so actions run on that
 * thread in the order they were posted. Lifecycle calls reach AppMain.handleState as 1 on first
 * start, 3 on resume, 2 on pause and 4 on destroy.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppManager extends MIDlet {
	public static MIDlet midlet;
	private static Screen screen;
	private static Canvas canvas;
	private static final Vector actions = new Vector();
	private static boolean exiting = false;
	private static boolean running = false;

	protected void startApp() {
		// midlet is set only on the first start, so a later startApp, after a pause, builds
		// nothing again and only forwards.
		if (midlet != null) {
			AppMain.instance.handleState(3);
			return;
		}
		midlet = this;
		new AppMain();
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				Screen s = screen;
				if (s != null) {
					s.paint(g);
				}
			}

			protected void keyPressed(int keyCode) {
				Screen s = screen;
				if (s != null) {
					// Soft keys -6 and -7 get game action 0, so screens tell them apart by keyCode
					// alone.
					s.keyPressed(keyCode, keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode));
				}
			}
		};
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		running = true;
		new Thread() {
			public void run() {
				while (running) {
					Object[] posted = null;
					synchronized (actions) {
						if (!actions.isEmpty()) {
							posted = (Object[]) actions.elementAt(0);
							actions.removeElementAt(0);
						}
					}
					if (posted != null) {
						AppMain.instance.performAction(((Integer) posted[0]).intValue(), posted[1]);
					}
					Screen s = screen;
					if (s != null) {
						s.update();
					}
					canvas.repaint();
					try { Thread.sleep(40); } catch (InterruptedException e) {}
				}
			}
		}.start();
		new Thread() {
			public void run() {
				// Runs on its own thread so that startApp returns without waiting for AppMain's
				// start-up work.
				AppMain.instance.handleState(1);
			}
		}.start();
	}

	protected void pauseApp() {
		if (!exiting) {
			AppMain.instance.handleState(2);
		}
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		AppMain.instance.handleState(4);
	}

	public static void postAction(int action, Object note) {
		synchronized (actions) {
			actions.addElement(new Object[] {new Integer(action), note});
		}
	}

	public static void setScreen(Screen s, boolean paintNow) {
		screen = s;
		canvas.repaint();
		if (paintNow) {
			canvas.serviceRepaints();
		}
	}

	public static Screen getScreen() {
		return screen;
	}

	public static byte[] loadRecord(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	public static void saveRecord(byte[] data, String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			// A new store holds no records, and its first added record gets id 1, which is the one
			// loadRecord reads.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	public static void exit() {
		((AppManager) midlet).destroyApp(true);
		midlet.notifyDestroyed();
	}

	public static void setExiting(boolean value) {
		exiting = value;
	}
}
