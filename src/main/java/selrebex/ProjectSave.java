/*
 * Writes the main window's tiles to its current project file on a background thread, in the layout
 * ProjectOpen reads. The constructor copies the tile list on the calling thread. run serialises
 * the tiles into memory and writes the file only if it was not cancelled. Progress and I/O errors
 * reach the window through Platform.runLater, and a final task releases the singleton and, unless
 * cancelled, calls finishProgress.
 */
package selrebex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javafx.application.Platform;

public class ProjectSave extends Thread {

	private static int nextID = 0;
	public static ProjectSave singleton;
	
	private final SelrebexMainWin mainWin;
	private final IconTile[] entries;
	private final File savePath;
	private boolean cancelled = false;
	private final int ID;
	
	private ProjectSave(SelrebexMainWin mainWin) {
		this.mainWin = mainWin;
		savePath = mainWin.getCurrentProjectFile();
		entries = new IconTile[mainWin.getTiles().size()];
		for (int i = 0; i < entries.length; i++) entries[i] = mainWin.getTiles().get(i);
		ID = nextID;
		nextID = (nextID == Integer.MAX_VALUE) ? 0 : nextID + 1;
	}
	
	public static void saveProject(SelrebexMainWin mainWin) {
		singleton = new ProjectSave(mainWin);
		singleton.start();
	}
	
	public static void setCancelled() {
		if (singleton != null) singleton.cancel();
	}
	
	private void cancel() {
		cancelled = true;
	}
	
	public boolean isCancelled() {
		return this.cancelled;
	}
	
	public void run() {
		long lastCheck = System.nanoTime();
		StringBuilder sb = new StringBuilder("0%");
		DataOutputStream dos = null;
		try {
			// The file is only replaced once every entry is written
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			dos = new DataOutputStream(bytes);
			dos.writeFloat(SelrebexMainWin.VERSION);
			int count = 0;
			// The count is written before the entries, so it must skip exactly the tiles the loop
			// below skips: those in error or cancelled.
			for (IconTile entry : entries) if ((!entry.isError()) && (!entry.isCancelled())) count++;
			dos.writeInt(count);
			for (int i = 0; i < entries.length && !cancelled; i++) {
				if ((!entries[i].isError()) && (!entries[i].isCancelled())) {
					dos.writeUTF(entries[i].imgSrc.getPath());
					// A size equal to the image's own is stored as -1. For example, a 64x64 image
					// scaled to 32x64 stores 32 and -1.
					dos.writeInt((entries[i].getScaledWidth() == entries[i].imageWidth)? -1 : entries[i].getScaledWidth());
					dos.writeInt((entries[i].getScaledHeight() == entries[i].imageHeight)? -1 : entries[i].getScaledHeight());
					dos.writeInt(entries[i].getOutputBpp());
					dos.writeBoolean(entries[i].pngOutput());
					dos.writeBoolean(entries[i].lockRes.isSelected());
				}
				// Progress counts every tile, skipped ones included, so it still reaches 100% when
				// the last tile is skipped.
				if ((System.nanoTime() - lastCheck >= 0.04167E9) || (i == entries.length-1)) {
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
			if (!cancelled) try (FileOutputStream fos = new FileOutputStream(savePath)) {bytes.writeTo(fos);}
		} catch (IOException e1) {
			Platform.runLater(new Runnable() {
					public void run() {mainWin.popError("Selrebex was unable to save the project due to the following error:\n" + e1.getMessage());}
				});
		} finally {
			if (dos != null) try {dos.close();} catch (IOException e1) {}
		}
		Platform.runLater(new Runnable() {
			public void run() {
				// Clears the singleton only if a newer save has not replaced it. finishProgress
				// runs after an I/O error too.
				if (singleton.ID == ID) singleton = null;
				if (!isCancelled()) mainWin.finishProgress(); 
			}
		});
	}
}
