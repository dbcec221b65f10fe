package selrebex;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;

import org.imgscalr.Scalr;

/**
 * Only one loader thread runs at a time. Tiles that arrive while it runs wait in pendingTiles and
 * move into tiles only between passes, so tiles is never changed while it is being iterated.
 */
public class ImageLoader extends Thread {
	private static ImageLoader singleton;
	private static final List<IconTile> tiles = new ArrayList<IconTile>();
	private static final List<IconTile> pendingTiles = new ArrayList<IconTile>();
	private boolean cancelled = false;
	
	public static SelrebexMainWin mainWin;
	
	private ImageLoader() {
	}
	
	/* Adds a tile to the List of tiles that need to be loaded and if needed,
	   will launch a new load thread.
	     @param tile - IconTile instance for the loaded image
	*/
	protected static void addImage(IconTile tile) {
		// With no loader running, the tile goes straight into tiles and a new thread starts.
		// Otherwise it is queued through the synchronized updateTiles.
		if(singleton == null) {
			tiles.add(tile);
			singleton = new ImageLoader();
			singleton.start();
		}
		else {
			updateTiles(tile);
		}
	}
	
	/* Updates the pendingTiles List.
	   @param tile - An IconTile to be added to the pendingTiles List or null
	     if pendingTiles are to be transformed into the tiles List.
	*/
	private static synchronized void updateTiles(IconTile tile) {
		if(tile != null) {
			pendingTiles.add(tile);
		}
		else if(!pendingTiles.isEmpty()) {
			tiles.addAll(pendingTiles);
			pendingTiles.clear();
		}
	}
	
	/* Returns true if this thread has been cancelled.
	   @return boolean
	*/
	public boolean isCancelled() {
		return cancelled;
	}
	
	/* Indicates that the currently executing load thread should be cancelled.
	*/
	public static void setCancelled() {
		// This only sets a flag. The loop checks it between tiles, so a read already in progress
		// finishes first.
		if(singleton != null) singleton.cancel();
	}
	
	private void cancel() {
		cancelled = true;
	}
	
	/* Returns the extension component from a given file path.
	   @param filePath - a String representation of the file
	   @return String - extension component of filePath
	*/
	public static String getExtension(String filePath) {
		// Examples: "a.JPEG" gives "jpg" and "b.PNG" gives "png". With no dot, lastIndexOf returns
		// -1 and the whole lowercased string comes back.
		if(filePath.toLowerCase().endsWith(".jpeg")) {
			return "jpg";
		}
		int index = filePath.lastIndexOf(".");
		 
		return filePath.substring(index + 1).toLowerCase();
	}
	
	public static long getImageSize(int width, int height, int bitDepth) {
		// Widening to long before multiplying avoids int overflow. For example, 1920 x 1080 x 32 /
		// 8 = 8,294,400 bytes.
		return (((long) width * height * bitDepth) / 8);
	}
	
	@Override
	public void run() {
		while(true) {
			if(tiles.isEmpty() || cancelled) {
				/* The singleton is released, or a new loader started for tiles that
				   arrived meanwhile or that a cancelled load left, on the FX application thread.
				*/
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if(pendingTiles.isEmpty() && tiles.isEmpty()) {
							// The singleton is cleared only when nothing is left. Until then,
							// addImage keeps queueing, and those tiles are picked up here.
							singleton = null;
						}
						else {
							tiles.addAll(pendingTiles);
							pendingTiles.clear();
							// The new loader starts with cancelled false, so a cancellation stops
							// only the loader it was set on.
							singleton = new ImageLoader();
							singleton.start();
						}
					}
				});
				return;
			}
			else {
				// cancelled is checked before each tile. If the loop stops early, the unvisited
				// tiles stay in tiles.
				for(Iterator<IconTile> iterator = tiles.iterator(); iterator.hasNext() && !cancelled; ) {
					final IconTile tile = iterator.next();
					if(!tile.isCancelled()) {
						final ImageReader reader = ImageIO.getImageReadersBySuffix(getExtension(tile.imgSrc.getName())).next();
						reader.addIIOReadProgressListener(new LoadProgress(tile));
						ImageInputStream ios = null;
						try {
							ios = ImageIO.createImageInputStream(tile.imgSrc);
							reader.setInput(ios);
							// Only the first image in the file is read.
							final int minImgIndex = reader.getMinIndex();
							final int imgWidth = reader.getWidth(minImgIndex);
							final int imgHeight = reader.getHeight(minImgIndex);
							// The depth is the pixel size of the first image type's color model,
							// for example 32 for 8-bit ARGB.
							final int imgBitDepth = reader.getImageTypes(minImgIndex).next().getColorModel().getPixelSize();
							
							try {
								// Images larger than 64x64 are scaled down to a 64px thumbnail
								BufferedImage buffImg;
								if(imgWidth <= IconTile.displayWidth && imgHeight <= IconTile.displayHeight) {
									buffImg = reader.read(minImgIndex);
								}
								else {
									buffImg = Scalr.resize(reader.read(minImgIndex), Scalr.Method.QUALITY, IconTile.displayWidth);
								}
								// The original width, height and depth are passed on, not those of
								// the thumbnail.
								final BufferedImage bi = buffImg;
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										// Checked again on the FX thread, since the tile may have
										// been cancelled after the read finished.
										if(!tile.isCancelled()) {
											tile.setImage(bi, imgWidth, imgHeight, imgBitDepth);
										}
									}
								});
							} catch(OutOfMemoryError oom) {
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										if(!tile.isCancelled()) {
											tile.setOutOfMemory(imgWidth, imgHeight, imgBitDepth);
										}
									}
								});
							}
						} catch(Exception e) {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									if(!tile.isCancelled()) {
										tile.setError();
									}
								}
							});
						} finally {
							// A fresh reader and stream are used for each tile, and both are
							// released on every path.
							reader.dispose();
							try { if(ios != null) ios.close(); } catch(IOException e) { /* must be already gone */ }
						}
					}
					// Removed whether the tile was loaded, failed or skipped as cancelled.
					iterator.remove();
				}
				// Tiles that arrived during this pass are moved in, and the loop goes round again.
				updateTiles(null);
			}
		}
	}
	
	/**
	 * Pushes a tile's read progress to its label and arc on the FX thread, throttled by elapsed
	 * time.
	 */
	private class LoadProgress implements IIOReadProgressListener {
		private final IconTile tile;
		/**
		 * Reused for each update. It is only touched inside runLater, on the FX thread.
		 */
		private final StringBuilder sb = new StringBuilder("0%");
		long lastCheck;
		
		/* @param tile - the IconTile instance whose progress indicator is updated
		*/
		private LoadProgress(IconTile tile) {
			this.tile = tile;
			lastCheck = System.nanoTime();
		}
		
		/* After a successful load the label is updated with a 100% completion
		   level and the arcProgress is passed -360 degrees so that observing
		   users know it has completed.
		*/
		@Override
		public void imageComplete(ImageReader source) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// isCancelled() here is the enclosing loader's flag. Updates stop once the
					// tile is cancelled or loaded, or the loader is cancelled.
					if(!tile.isCancelled() && !tile.isLoaded() && !isCancelled()) {
						tile.progressLabel.setText("100%");
						tile.arcProgress.setLength(-360.0f);
					}
				}
			});
		}

		/* @param source - read source
		   @param percentDone - value of progress completion
		*/
		@Override
		public void imageProgress(ImageReader source, final float percentDone) {
			// 4.167E07 ns is 41.67 ms between updates.
			if((System.nanoTime() - lastCheck) >= 4.167E07) { //NOTE: = 24 times per second
				lastCheck = System.nanoTime();
				
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if(!tile.isCancelled() && !tile.isLoaded() && !isCancelled()) {
							sb.delete(0, sb.length());
							// For example, 57.8 shows "57%" and sets the arc length to -208.08.
							// The negative length sweeps the arc clockwise.
							sb.append(Integer.toString((int) Math.floor(percentDone)));
							sb.append("%");
							tile.progressLabel.setText(sb.toString());
							tile.arcProgress.setLength(-360.0f * (percentDone / 100.0f));
						}
					}
				});
			}
		}

		@Override
		public void imageStarted(ImageReader source, int imageIndex) {
			/* not using */
		}

		@Override
		public void readAborted(ImageReader source) {
			/* not using */
		}

		@Override
		public void sequenceComplete(ImageReader source) {
			/* not using */
		}

		@Override
		public void sequenceStarted(ImageReader source, int minIndex) {
			/* not using */
		}

		@Override
		public void thumbnailComplete(ImageReader source) {
			// Completes the indicator the same way as imageComplete.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if(!tile.isCancelled() && !tile.isLoaded() && !isCancelled()) {
						tile.progressLabel.setText("100%");
						tile.arcProgress.setLength(-360.0f);
					}
				}
			});
		}
		
		/* @param source - read source
		   @param percentDone - value of progress completion
		*/
		@Override
		public void thumbnailProgress(ImageReader source, final float percentDone) {
			if((System.nanoTime() - lastCheck) >= 4.167E07) { //NOTE: = 24 times per second
				lastCheck = System.nanoTime();
				
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if(!tile.isCancelled() && !tile.isLoaded() && !isCancelled()) {
							sb.delete(0, sb.length());
							sb.append(Integer.toString((int) Math.floor(percentDone)));
							sb.append("%");
							tile.progressLabel.setText(sb.toString());
							tile.arcProgress.setLength(-360.0f * (percentDone / 100.0f));
						}
					}
				});
			}
		}

		@Override
		public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {
			/* not using */
		}
	}
}
