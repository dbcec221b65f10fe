/*
 * Reads a saved project file on a background thread and hands the parsed entries to the main
 * window on the JavaFX thread. The file holds a float version, an entry count, and then for each
 * entry a UTF path, int width, height and bpp, and two booleans, which is the layout ProjectSave
 * writes. Progress and errors are posted with Platform.runLater. A final posted task releases the
 * static singleton and, unless cancelled, calls finishProgress.
 */
package selrebex;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javafx.application.Platform;

public class ProjectOpen extends Thread {
	
	private static int nextID = 0;
	public static ProjectOpen singleton;
	
	private final SelrebexMainWin mainWin;
	private final File openPath;
	private boolean cancelled = false;
	private final int ID;
	private projectImage[] entries = null;
	private boolean error = false;
	
	private ProjectOpen(SelrebexMainWin mainWin,File openProject) {
		this.mainWin = mainWin;
		openPath = openProject;
		ID = nextID;
		// IDs wrap to 0 after Integer.MAX_VALUE, so the counter never overflows into negative
		// values.
		nextID = (nextID == Integer.MAX_VALUE) ? 0 : nextID + 1;
	}
	
	public static void openProject(SelrebexMainWin mainWin, File projectFile) {
		singleton = new ProjectOpen(mainWin,projectFile);
		singleton.start();
	}
	
	public static void setCancelled() {
		if (singleton != null) singleton.cancel();
	}
	
	/**
	 * Cancelling does not stop the read loop. It only suppresses the final finishProgress call.
	 */
	private void cancel() {
		cancelled = true;
	}
	
	public boolean isCancelled() {
		return this.cancelled;
	}
	
	public class projectImage {
		
		public final File path;
		public final int width;
		public final int height;
		public final int bpp;
		public final boolean compress;
		public final boolean isResLocked;
		public final boolean isGood;
		
		private projectImage(DataInputStream dis) throws IOException {
			path = new File(dis.readUTF());
			width = dis.readInt();
			height = dis.readInt();
			bpp = dis.readInt();
			compress = dis.readBoolean();
			isResLocked = dis.readBoolean();
			// An entry is usable only if its bpp is 1, 4, 8, 16, 24 or 32 and its path still
			// exists. Width and height are not checked and may be -1, which ProjectSave writes
			// when the scaled size equals the image size.
			isGood = (((bpp == 1) || (bpp == 4) || (bpp == 8) ||
					 (bpp == 16) || (bpp == 24) || (bpp == 32))
					 && path.exists());
		}
		
	}
	

	public void run() {
		long lastCheck = System.nanoTime();
		StringBuilder sb = new StringBuilder("0%");
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(openPath)));
			// file format version, currently unused
			dis.readFloat();
			int numEntries = dis.readInt();
			entries = new projectImage[numEntries];
			for (int i = 0; i < numEntries; i++) {
				entries[i] = new projectImage(dis);
				// Updates are spaced at least 0.04167 seconds apart, plus one on the last entry.
				// With 10 entries, i = 4 gives 5/10 and shows "50%".
				if ((System.nanoTime() - lastCheck >= 0.04167E9) || (i == numEntries-1)) {
					lastCheck = System.nanoTime();
					final float perc = (float)(i+1)/(float)(entries.length);
					sb.delete(0, sb.length());
					sb.append(Integer.toString((int)Math.floor(perc*100)));
					sb.append("%");
					Platform.runLater(new Runnable() {
						public void run() {mainWin.updateProgress(sb.toString(),perc);}
					});
				}
			}

		} catch (Exception e) {
			error = true;
			Platform.runLater(new Runnable() {
				public void run() {mainWin.popError("Selrebex was unable to open " + openPath.getName() + " due to the following error:\n" + e.getMessage());}
			});
		} finally {
			if (dis != null) try {dis.close();} catch (IOException e) {}
		}
		Platform.runLater(new Runnable() {
			public void run() {
				// Clears the singleton only if a newer open has not replaced it. After an error,
				// finishProgress is called with no entries.
				if (singleton.ID == ID) singleton = null;
				if (!isCancelled()) {
					if (!error) mainWin.finishProgress(entries,openPath); 
					else mainWin.finishProgress();
				}
			}
		});	
	}
}
