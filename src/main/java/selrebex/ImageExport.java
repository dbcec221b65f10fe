/*
 * Exports the images in the main window's tile list on a background thread, either as one
 * multi-image ICO file or as separate PNG, JPEG or BMP files in a directory. Static entry points
 * create the current job and keep it in a shared static field. The batch constructor builds output
 * names, makes them unique, and either starts the thread or asks the window about overwriting; the
 * window's answer must carry the job's numeric ID. The thread reads each source with ImageIO,
 * resizes with imgscalr, converts bit depth with image4j and writes. Progress listeners post
 * weighted percentage updates to the JavaFX thread, and a final runnable clears the shared job and
 * ends the progress display.
 */
package selrebex;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import net.sf.image4j.codec.bmp.BMPEncoder;
import net.sf.image4j.codec.bmp.InfoHeader;
import net.sf.image4j.codec.ico.ICOEncoder;
import net.sf.image4j.codec.ico.IconEntry;
import net.sf.image4j.io.LittleEndianOutputStream;
import net.sf.image4j.util.ConvertUtil;

import org.imgscalr.Scalr;
import org.imgscalr.Scalr.Method;
import org.imgscalr.Scalr.Mode;

/**
 * One export job running on its own thread; the static singleton field lets window callbacks find,
 * start, decline or cancel the current job.
 */
public class ImageExport extends Thread {
    /**
     * Batch format codes; any value other than FORMAT_JPG or FORMAT_BMP falls to the default
     * branch and is written with a .png extension.
     */
    public static final int FORMAT_PNG = 0;
    public static final int FORMAT_JPG = 1;
    public static final int FORMAT_BMP = 2;
    
    /**
     * Longest side in pixels of the thumbnail embedded in batch output; an image no larger than
     * this in both dimensions gets no thumbnail at all.
     */
    private static final int thumbSize = 96;

    /**
     * Source of job IDs; the counter wraps from Integer.MAX_VALUE back to 0 instead of
     * overflowing, so IDs repeat only after that many jobs.
     */
    private static int nextID = 0;
    /**
     * The current job, replaced by each start call; the static confirm, decline and cancel methods
     * act only on this instance.
     */
    private static ImageExport singleton;
    
    /**
     * Set through cancel(); the export loops check it between steps and the progress runnables
     * check it before touching the window.
     */
    private boolean cancelled = false;
    /**
     * Compared with the id handed back by the overwrite prompt, so an answer meant for a replaced
     * job neither starts nor drops the current one.
     */
    private int ID;
    
    /**
     * Decides in run() whether batchExport or icoExport does the work.
     */
    private final boolean isBatch;
    private final SelrebexMainWin mainWin;
    /**
     * The target ICO file for a single export, or the output directory for a batch.
     */
    private final File path;
    /**
     * JPEG quality on a 0 to 100 scale; batchExport divides it by 100 and caps it at 1.0, and
     * other formats ignore it.
     */
    private final double quality;
    private final int format;
    
    /**
     * Non-error tiles in main window order; the batch constructor fills this, while an ICO job
     * fills it at the start of icoExport.
     */
    private IconTile[] tiles;
    /**
     * Output file for each entry of tiles at the same index; stays null for an ICO job.
     */
    private final File[] exportPaths;
    /**
     * Estimated byte sizes from ImageLoader.getImageSize, one per tile, used only to weight each
     * image's share of the progress bar.
     */
    private long[] inputSizes;
    private long[] outputSizes;
    
    /**
     * Sum of every input and output estimate; each listener's share is its own estimate divided by
     * this.
     */
    private long totalSize = 0;
    /**
     * Percentage of the whole job finished so far, grown by completed reads and writes inside
     * runnables on the JavaFX thread.
     */
    private float percDone = 0.0f;

    /**
     * ICO job: no quality or format applies, and tiles and size estimates are built later in
     * icoExport, so the caller must start the thread itself.
     */
    private ImageExport(final File path, final SelrebexMainWin mainWin) {
        isBatch = false;
        quality = 0.0f;
        format = FORMAT_PNG;
        
        // Take the next ID, then advance the shared counter with wrap-around.
        ID = nextID;
        nextID = nextID == Integer.MAX_VALUE ? 0 : nextID + 1;
        
        this.mainWin = mainWin;
                
        this.path = path;
        
        exportPaths = null;
    }
    
    /**
     * Batch job: collects non-error tiles, derives a unique file name for each, sums the size
     * estimates, then either starts the thread or asks the window about existing files.
     */
    private ImageExport(final File path,
            final double quality,
            final int format,
            final SelrebexMainWin mainWin) {
        isBatch = true;
        this.quality = quality;
        this.format = format;
        
        ID = nextID;
        nextID = nextID == Integer.MAX_VALUE ? 0 : nextID + 1;
        
        this.mainWin = mainWin;
                
        this.path = path;
        
        // Sizing pass only, so the arrays below get exactly one slot per exported tile.
        int count = 0; //Count excludes erred images
        for (IconTile tile : mainWin.getTiles()) {
            if (tile.isError()) {
                continue;
            }
            count++;
        }

        // The extension chosen here is also reused when numbered duplicate names are built below.
        final String ext;
        switch (format) {
            case FORMAT_JPG:
                ext = ".jpg";
                break;
            case FORMAT_BMP:
                ext = ".bmp";
                break;
            default:
                ext = ".png";
        }
        
        tiles = new IconTile[count];
        exportPaths = new File[count];
        inputSizes = new long[count];
        outputSizes = new long[count];
        
        int num = 0; //Index of the next non-erred image
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mainWin.getTiles().size(); i++) {
            if (mainWin.getTiles().get(i).isError()) {
                continue;
            }

            tiles[num] = mainWin.getTiles().get(i);
            
            // Name is the source name up to its last dot, then the width, the height only when it
            // differs, then the bit depth; e.g. icon.png at 32x32 and 32 bpp exported as JPEG
            // gives icon_32_24bit.jpg. The source name needs a dot for the substring to work.
            sb.append(tiles[num].imgSrc.getName().substring(0, tiles[num].imgSrc.getName().lastIndexOf(".")));
            sb.append("_");
            sb.append(Integer.toString(tiles[num].getScaledWidth()));
            
            if (tiles[num].getScaledWidth() != tiles[num].getScaledHeight()) {
                sb.append("x");
                sb.append(Integer.toString(tiles[num].getScaledHeight()));
            }
            
            sb.append("_");
            // Depths above 24 are named as 24 for BMP and JPEG, the same cap batchExport applies,
            // so the name states the depth actually written.
            sb.append(Integer.toString(tiles[num].getOutputBpp() > 24 && (format == FORMAT_BMP || format == FORMAT_JPG) ? 24 : tiles[num].getOutputBpp()));
            sb.append("bit");
            sb.append(ext);
            
            exportPaths[num] = new File(path, sb.toString());
            num++;
            
            // Empty the builder so the next tile's name starts fresh.
            sb.delete(0, sb.length());
            
            // num was already advanced above, so num - 1 is the slot just filled.
            inputSizes[num - 1] = ImageLoader.getImageSize(
                    tiles[num - 1].imageWidth, tiles[num - 1].imageHeight, tiles[num - 1].imageBitDepth
            );
            
            outputSizes[num - 1] = ImageLoader.getImageSize(
                    tiles[num - 1].getScaledWidth(), tiles[num - 1].getScaledHeight(), tiles[num - 1].getOutputBpp()
            );
            
            totalSize += (inputSizes[num - 1] + outputSizes[num - 1]);
        }
        
        // Names repeat when sources share a base name, size and depth; each later duplicate gets
        // (n) before the extension, trying n from 0 upward until the name is free, e.g. a second
        // icon_32_24bit.jpg becomes icon_32_24bit(0).jpg and a third icon_32_24bit(1).jpg.
        boolean noStart = false;
        List<String> names = new ArrayList<>();
        names.add(exportPaths[0].getName());
        for (int i = 1; i < exportPaths.length; i++) {
            if (names.contains(exportPaths[i].getName())) {
                int dupNum = 0;
                sb.append(exportPaths[i].getName().substring(0, exportPaths[i].getName().lastIndexOf(".")));
                // Position just after the base name, so a taken candidate is cut back to the base
                // before the next number is tried.
                final int subStart = sb.length();
                for (; dupNum < Integer.MAX_VALUE; dupNum++) {
                    sb.append("(");
                    sb.append(Integer.toString(dupNum));
                    sb.append(")");
                    sb.append(ext);
                    if (!names.contains(sb.toString())) {
                        exportPaths[i] = new File(path, sb.toString());
                        names.add(sb.toString());
                        break;
                    } else {
                        sb.delete(subStart, sb.length());
                    }
                }
                sb.delete(0, sb.length());
                // dupNum reaches Integer.MAX_VALUE only when every numbered candidate was already
                // taken.
                if (dupNum == Integer.MAX_VALUE) {
                    noStart = true;
                    break;
                }
            } else {
                names.add(exportPaths[i].getName());
            }
        }
        
        if (noStart) {
            mainWin.popError("Not enough available filenames to complete operation.");
            return;
        }
        
        // The list is reused: it now holds only the outputs that already exist on disk, which the
        // window lists for confirmation.
        names.clear();
        for (final File file : exportPaths) {
            if (file.exists()) {
                names.add(file.getName());
            }
        }
        
        // With nothing to overwrite the thread starts from inside the constructor; otherwise the
        // window gets this job's ID and replies later through startBatchExport(int) or
        // declineBatchExport.
        if (names.isEmpty()) {
            start();
        } else {
            mainWin.popOverwrite(ID, names);
        }
    }
    
    /**
     * Replaces any current job with a new ICO job and starts it at once; an existing file at
     * saveFile is written over without a prompt.
     */
    protected static void startIcoExport(final File saveFile, final SelrebexMainWin mainWin) {
        singleton = new ImageExport(saveFile, mainWin);
        singleton.start();
    }
    
    /**
     * The new job becomes the singleton, which the ID-checked startBatchExport(int) and
     * declineBatchExport look up.
     */
    protected static void startBatchExport(final File directory,
            final double quality,
            final int format,
            final SelrebexMainWin mainWin) {
        singleton = new ImageExport(directory, quality, format, mainWin);
        //The constructor starts the export itself or asks whether to overwrite.
    }
    
    /**
     * Reply to the overwrite prompt: starts the pending job only when the id matches the current
     * job, so a reply for an older job is ignored.
     */
    protected static void startBatchExport(final int id) {
        if (singleton == null || singleton.ID != id) {
            return;
        }
        
        singleton.start();
    }
    
    /**
     * Declining drops the pending job without running it and closes the progress display through
     * ImageLoader's window reference.
     */
    protected static void declineBatchExport(final int id) {
        if (singleton == null || singleton.ID != id) {
            return;
        }
        
        singleton = null;
        ImageLoader.mainWin.finishProgress();
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
        
    /**
     * Flags the current job, if any; work stops at the thread's next check, not at once.
     */
    public static void setCancelled() {
        if (singleton != null) {
            singleton.cancel();
        }
    }
    
    private void cancel() {
        cancelled = true;
    }
    
    /**
     * Runs the chosen export, then posts cleanup to the JavaFX thread so the shared singleton and
     * the window are changed there.
     */
    @Override
    public void run() {
        if (isBatch) {
            batchExport();
        } else {
            icoExport();
        }
        //Cleanup.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // A job that was not cancelled clears the singleton; a cancelled job clears it
                // only when it is still the current job by ID.
                if (!isCancelled()) {
                    singleton = null;
                } else if (singleton.ID == ID) {
                    singleton = null;
                }
                mainWin.finishProgress();
            }
        });
    }
    
    /**
     * Handles each tile in order: a reader chosen by source suffix and a writer chosen by target
     * suffix, the first image read, resized and converted as needed, a thumbnail added, then the
     * write. The loop stops after the first failure or on cancel.
     */
    private void batchExport() {
        ImageReader reader;
        ImageWriter writer;
        ImageWriteParam iwp;
        List<BufferedImage> thumb;
        
        BufferedImage img;
        
        tileLoop: for (int i = 0; i < tiles.length; i++) {
            // Reader and writer are found by file extension, and next() takes the first registered
            // plugin for that suffix.
            reader = ImageIO.getImageReadersBySuffix(
                    ImageLoader.getExtension(tiles[i].imgSrc.getName())).next();
            writer = ImageIO.getImageWritersBySuffix(
                    ImageLoader.getExtension(exportPaths[i].getName())).next();
            
            //Write params keep defaults unless saving as jpg (then the
            //compression quality is set explicitly).
            iwp = writer.getDefaultWriteParam();
            if (format == FORMAT_JPG) {
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                //If values over 100 are given for quality, use max quality.
                iwp.setCompressionQuality((float)Math.min(1.0d, quality / 100.0d));
            }
            
            boolean error = false;
            ImageInputStream ios = null;
            ImageOutputStream iouts = null;
            try {
                ios = ImageIO.createImageInputStream(tiles[i].imgSrc);
                exportPaths[i].delete(); //The output stream writes over a file in place, it does not truncate it
                iouts = ImageIO.createImageOutputStream(exportPaths[i]);
                
                reader.setInput(ios);
                // Weights this image's read and write progress by its share of totalSize; e.g.
                // input 3000 and output 1000 of a 10000 total make the read worth 30% and the
                // write 10% of the bar.
                reader.addIIOReadProgressListener(new ReadProgress((float)inputSizes[i] / totalSize));
                writer.setOutput(iouts);
                writer.addIIOWriteProgressListener(new WriteProgress((float)outputSizes[i] / totalSize));
                
                // Thumbnail list for IIOImage; set to null when the image already fits thumbSize,
                // so no thumbnail is written.
                thumb = new ArrayList<>();

                // Four routes follow, chosen by whether the size changes and whether the depth
                // changes; each ends in the same thumbnail and write steps.
                if (tiles[i].getScaledWidth() == tiles[i].imageWidth
                        && tiles[i].getScaledHeight() == tiles[i].imageHeight) {
                    //Do not resize.
                    if (tiles[i].getOutputBpp() != tiles[i].imageBitDepth) {
                        //Bit depth conversion.
                        img = convertBPP(reader.read(reader.getMinIndex()),
                                tiles[i].getOutputBpp() > 24 && (format == FORMAT_JPG || format == FORMAT_BMP) ?
                                        24 : tiles[i].getOutputBpp());
                        
                        // The thumbnail is made from the converted image with its longer side
                        // fitted to thumbSize; e.g. 256x128 gives 96x48.
                        if (img.getWidth() > thumbSize || img.getHeight() > thumbSize) {
                            thumb.add(Scalr.resize(img, Method.QUALITY, thumbSize));
                        } else {
                            thumb = null;
                        }
                        
                        // Only 4 bpp output is redrawn into TYPE_INT_RGB for JPEG; other depths
                        // reach the writer with the color model convertBPP returned.
                        if (format == FORMAT_JPG && tiles[i].getOutputBpp() == 4) {
                            //Convert to RGB before writing the JPEG.
                            BufferedImage tmpImage = new BufferedImage(
                                    img.getWidth(),
                                    img.getHeight(),
                                    BufferedImage.TYPE_INT_RGB);
                            ColorConvertOp cco = new ColorConvertOp(
                                    img.getColorModel().getColorSpace(),
                                    tmpImage.getColorModel().getColorSpace(), null);
                            img = cco.filter(img, tmpImage);
                        }
                        
                        // The write param's destination type copies the image's own color and
                        // sample model.
                        iwp.setDestinationType(new ImageTypeSpecifier(img.getColorModel(), img.getSampleModel()));
                        // No image metadata is passed, so the writer uses its defaults; the
                        // thumbnail list may be null.
                        writer.write(null, new IIOImage(img, thumb, null), iwp);
                    } else if ((format == FORMAT_JPG || format == FORMAT_BMP) &&
                            tiles[i].getOutputBpp() > 24) {
                        //Conversion from 32 to 24 bpp.
                        img = convertBPP(reader.read(reader.getMinIndex()), 24);

                        if (img.getWidth() > thumbSize || img.getHeight() > thumbSize) {
                            thumb.add(Scalr.resize(img, Method.QUALITY, thumbSize));
                        } else {
                            thumb = null;
                        }
                        
                        iwp.setDestinationType(new ImageTypeSpecifier(img.getColorModel(), img.getSampleModel()));
                        writer.write(null, new IIOImage(img, thumb, null), iwp);
                    } else {
                        //No conversion needed.
                        img = reader.read(reader.getMinIndex());

                        if (img.getWidth() > thumbSize || img.getHeight() > thumbSize) {
                            thumb.add(Scalr.resize(img, Method.QUALITY, thumbSize));
                        } else {
                            thumb = null;
                        }
                        
                        if (format == FORMAT_JPG && tiles[i].getOutputBpp() == 4) {
                            //Convert to RGB before writing the JPEG.
                            BufferedImage tmpImage = new BufferedImage(
                                    img.getWidth(),
                                    img.getHeight(),
                                    BufferedImage.TYPE_INT_RGB);
                            ColorConvertOp cco = new ColorConvertOp(
                                    img.getColorModel().getColorSpace(),
                                    tmpImage.getColorModel().getColorSpace(), null);
                            img = cco.filter(img, tmpImage);
                        }
                        
                        iwp.setDestinationType(new ImageTypeSpecifier(img.getColorModel(), img.getSampleModel()));
                        writer.write(null, new IIOImage(img, thumb, null), iwp);
                    }
                } else {
                    //Needs resizing.
                    if ((format == FORMAT_JPG || format == FORMAT_BMP) &&
                            tiles[i].getOutputBpp() > 24) {
                        //Convert to 24 bpp.
                        img = Scalr.resize(reader.read(reader.getMinIndex()),
                                Method.ULTRA_QUALITY, Mode.FIT_EXACT, tiles[i].getScaledWidth(),
                                tiles[i].getScaledHeight());
                        //A 24 bpp source is only resized.
                        if (tiles[i].imageBitDepth != 24) {
                            // When the target is above 24 bpp for JPEG or BMP and the source is
                            // not 24, the resized copy is reduced to 24; e.g. a 32 bpp source
                            // loses its alpha channel here.
                            img = convertBPP(img, 24);
                        }
                        
                        if (img.getWidth() > thumbSize || img.getHeight() > thumbSize) {
                            thumb.add(Scalr.resize(img, Method.QUALITY, thumbSize));
                        } else {
                            thumb = null;
                        }

                        iwp.setDestinationType(new ImageTypeSpecifier(img.getColorModel(), img.getSampleModel()));
                        writer.write(null, new IIOImage(img, thumb, null), iwp);
                    } else if (tiles[i].getOutputBpp() != tiles[i].imageBitDepth
                            || tiles[i].getOutputBpp() < 24) {
                        //Resize and convert bpp.
                        //Scalr returns RGB or ARGB, so a depth under 24 is always converted.
                        img = convertBPP(Scalr.resize(reader.read(reader.getMinIndex()),
                                Method.ULTRA_QUALITY, Mode.FIT_EXACT, tiles[i].getScaledWidth(),
                                tiles[i].getScaledHeight()), tiles[i].getOutputBpp());

                        if (img.getWidth() > thumbSize || img.getHeight() > thumbSize) {
                            thumb.add(Scalr.resize(img, Method.QUALITY, thumbSize));
                        } else {
                            thumb = null;
                        }
                        
                        if (format == FORMAT_JPG && tiles[i].getOutputBpp() == 4) {
                            //Convert to RGB before writing the JPEG.
                            BufferedImage tmpImage = new BufferedImage(
                                    img.getWidth(),
                                    img.getHeight(),
                                    BufferedImage.TYPE_INT_RGB);
                            ColorConvertOp cco = new ColorConvertOp(
                                    img.getColorModel().getColorSpace(),
                                    tmpImage.getColorModel().getColorSpace(), null);
                            img = cco.filter(img, tmpImage);
                        }
                        
                        iwp.setDestinationType(new ImageTypeSpecifier(img.getColorModel(), img.getSampleModel()));
                        writer.write(null, new IIOImage(img, thumb, null), iwp);
                    } else {
                        //Just resize.
                        img = Scalr.resize(reader.read(reader.getMinIndex()),
                                Method.ULTRA_QUALITY, Mode.FIT_EXACT, tiles[i].getScaledWidth(),
                                tiles[i].getScaledHeight());

                        if (img.getWidth() > thumbSize || img.getHeight() > thumbSize) {
                            thumb.add(Scalr.resize(img, Method.QUALITY, thumbSize));
                        } else {
                            thumb = null;
                        }
                        
                        if (format == FORMAT_JPG && tiles[i].getOutputBpp() == 4) {
                            //Convert to RGB before writing the JPEG.
                            BufferedImage tmpImage = new BufferedImage(
                                    img.getWidth(),
                                    img.getHeight(),
                                    BufferedImage.TYPE_INT_RGB);
                            ColorConvertOp cco = new ColorConvertOp(
                                    img.getColorModel().getColorSpace(),
                                    tmpImage.getColorModel().getColorSpace(), null);
                            img = cco.filter(img, tmpImage);
                        }
                        
                        iwp.setDestinationType(new ImageTypeSpecifier(img.getColorModel(), img.getSampleModel()));
                        writer.write(null, new IIOImage(img, thumb, null), iwp);
                    }
                }
            } catch (Exception e) {
                // The message is copied into a final local so the runnable posted to the JavaFX
                // thread can show it; setting error ends the loop after cleanup.
                final String err = e.getMessage();
                error = true;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        mainWin.popError(new StringBuilder("Selrebex encountered the following error:\n")
                                .append(err).toString());
                    }
                });
            } catch (OutOfMemoryError oom) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; it
                // reports the source file name because there is no useful message.
                error = true;
                final String err = tiles[i].imgSrc.getName();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        mainWin.popError(new StringBuilder("Selrebex ran out of memory while trying to export ")
                                .append(err).append(".").toString());
                    }
                });
            } finally {
                // Reader and writer are created fresh for each tile, so both are disposed here
                // with the streams, whether or not the tile failed; close errors are ignored.
                reader.dispose();
                writer.dispose();
                try {
                    if (ios != null) {
                        ios.close();
                    }
                    if (iouts != null) {
                        iouts.close();
                    }
                } catch (IOException e) {
                    //Do nothing.
                }
            }
            // Checked only between files, so after a cancel the current file still finishes.
            if (cancelled || error) {
                break tileLoop;
            }
        }
    }
    
    /**
     * Builds one ICO file: header first, then every tile converted into memory and one directory
     * entry written for each with running data offsets, then each image's data in the same order,
     * as PNG bytes for tiles flagged for PNG output or otherwise as a BMP header, optional
     * palette, pixel rows and AND mask.
     */
    private void icoExport() {
        int count = 0; //Image count
        int compressedCount = 0; //Number of compressed images
        for (int i = 0; i < mainWin.getTiles().size(); i++) {
            final IconTile tile = mainWin.getTiles().get(i);
            if (tile.isError() || cancelled) {
                continue;
            }
            count++;
            if (tile.pngOutput()) {
                compressedCount++;
            }
        }
        tiles = new IconTile[count];
        inputSizes = new long[count];
        outputSizes = new long[count];
        int num = 0;
        for (int i = 0; i < mainWin.getTiles().size(); i++) {
            final IconTile tile = mainWin.getTiles().get(i);
            if (tile.isError() || cancelled) {
                continue;
            }
            inputSizes[num] = ImageLoader.getImageSize(tile.imageWidth,
                    tile.imageHeight, tile.imageBitDepth);
            outputSizes[num] = ImageLoader.getImageSize(tile.getScaledWidth(),
                    tile.getScaledHeight(), tile.getOutputBppICO());
            // Output estimates use getOutputBppICO here, unlike the batch path, so progress
            // reflects the depth stored in the icon.
            totalSize += (inputSizes[num] + outputSizes[num]); 
            tiles[num++] = tile;
        }
        
        String error = null;
        LittleEndianOutputStream los = null;
        ImageWriter pngWriter = null;
        if (!cancelled) {
            try {
                // FileOutputStream truncates the target, and every field goes through the
                // little-endian stream as the ICO layout requires.
                los = new LittleEndianOutputStream(
                        new BufferedOutputStream(
                                new FileOutputStream(path)
                        )
                );
                // Header for count images; the 1 is the ICO resource type for icons.
                ICOEncoder.writeFileHeader(count, 1, los);
                // Image data starts after the 6-byte file header and one 16-byte directory entry
                // per image; e.g. 3 images put the first data at byte 54.
                int fileOffset = 6 + count * 16; //Current byte offset

                InfoHeader[] infoHeaders = new InfoHeader[count];
                BufferedImage[] processed = new BufferedImage[count];
                // One packed 1-bit mask per image from getANDMap, or null when the image has no
                // alpha.
                byte[][] andBMP = new byte[count][]; //Transparency map
                // Filled in tile order, so the second pass takes them back out with its own
                // counter in that same order.
                byte[][] pngBytes = new byte[compressedCount][];
                
                if (compressedCount > 0) {
                    pngWriter = ImageIO.getImageWritersBySuffix("png").next();
                }

                IconEntry ie;
                byte[] line;
                ByteArrayOutputStream bout;
                ImageOutputStream ios;
                int compressConverted = 0;
                // All entries must precede any image data, so this pass converts every image first
                // to learn each entry's size and offset.
                for (int i = 0; i < tiles.length && !cancelled; i++) {
                    final IconTile tile = tiles[i];

                    error = convertImage(tile, inputSizes[i], totalSize, processed, andBMP, i);
                    
                    if (error == null) {
                        infoHeaders[i] = BMPEncoder.createInfoHeader(processed[i]);
                        ie = ICOEncoder.createIconEntry(infoHeaders[i]);

                        if (tile.pngOutput()) {
                            bout = new ByteArrayOutputStream();
                            ios = ImageIO.createImageOutputStream(bout);
                            pngWriter.setOutput(ios);
                            pngWriter.write(processed[i]);
                            bout.flush();
                            pngBytes[compressConverted] = bout.toByteArray(); //Cached to avoid duplicate extraction
                            compressConverted++;
                            ios.close();
                            processed[i] = null; //May be large, save memory
                            // For PNG tiles the entry size is the encoded byte length; other tiles
                            // keep the size createIconEntry set.
                            ie.iSizeInBytes = pngBytes[compressConverted - 1].length;
                        }

                        // Doubled after the entry was made from this header, so the change reaches
                        // the header written in the second pass; e.g. 32 rows are recorded as 64.
                        infoHeaders[i].iHeight *= 2; //ICO height includes the AND mask, so double it

                        // Each entry points at the running offset, which then grows by that
                        // image's size, so the image data blocks sit back to back in entry order.
                        ie.iFileOffset = fileOffset;
                        fileOffset += ie.iSizeInBytes;

                        ie.write(los);
                    } else {
                        // Shows the conversion message and stops the first pass; because error is
                        // set, the second pass does not run.
                        final String err = error;
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mainWin.popError(err);
                            }
                        });
                        break;
                    }
                }
                //Second step: write the image data in directory order
                if (error == null && !cancelled) {
                    // Reset so the cached PNG bytes are consumed in the order they were stored.
                    compressConverted = 0;
                    for (int i = 0; i < processed.length && !cancelled; i++) {
                        // Only write progress is reported here, and the calls below pass a null
                        // source directly.
                        IIOWriteProgressListener prog = new WriteProgress((float)outputSizes[i] / totalSize);
                        if (!tiles[i].pngOutput()) {
                            infoHeaders[i].write(los);

                            // Depths of 8 or below are indexed, so the palette follows the header;
                            // the cast expects convertBPP to have returned an image with an
                            // IndexColorModel.
                            if (infoHeaders[i].sBitCount <= 8) {
                                BMPEncoder.writeColorMap((IndexColorModel)processed[i].getColorModel(), los);
                            }

                            // Pixel rows are encoded by the image4j writer matching the header's
                            // bit count; the 32 bpp case also takes the alpha raster.
                            switch (infoHeaders[i].sBitCount) {
                                case  1: 
                                    BMPEncoder.write1(processed[i].getRaster(), los);
                                    break;
                                case  4: 
                                    BMPEncoder.write4(processed[i].getRaster(), los);
                                    break;
                                case  8: 
                                    BMPEncoder.write8(processed[i].getRaster(), los);
                                    break;
                                case 24:
                                    BMPEncoder.write24(processed[i].getRaster(), los);
                                    break;
                                case 32:
                                    BMPEncoder.write32(processed[i].getRaster(), processed[i].getAlphaRaster(), los);
                                    break;
                            }
                            prog.imageProgress(null, 0.5f);

                            // Without alpha there is no mask, so an all-zero mask is written, one
                            // padded line per row, marking every pixel opaque.
                            if (andBMP[i] == null) {
                                line = new byte[getBytesPerLine1(processed[i].getWidth())];
                                for (int byi = 0; byi < line.length; byi++) {
                                    line[byi] = 0;
                                }
                                // Only the row count matters here; the same zero line is written
                                // once per row.
                                for (int y = processed[i].getHeight() - 1; y >= 0; y--) {
                                    los.write(line);
                                }
                            } else {
                                los.write(andBMP[i]);
                            }
                        } else {
                            los.write(pngBytes[compressConverted]);
                            compressConverted++;
                        }
                        prog.imageComplete(null);
                    }
                }
            } catch (OutOfMemoryError e) {
                // A memory failure during conversion or encoding shows a generic message, and no
                // more image data is written.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        mainWin.popError("There is not enough available system memory to complete this process.");
                    }
                });
            } catch (IOException ioE) {
                final String err = ioE.getMessage();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        mainWin.popError(new StringBuilder("Selrebex encountered the following error:\n")
                                .append(err).toString());
                    }
                });
            } finally {
                // Closing flushes the buffered stream into the file; pngWriter exists only when at
                // least one tile uses PNG output.
                try {
                    if (los != null) {
                        los.close();
                    }
                    if (pngWriter != null) {
                        pngWriter.dispose();
                    }
                } catch (IOException e) {
                    //Do nothing
                }
            }
        }
    }
    
    /**
     * Reads the tile's first image, resizes and converts it for ICO, and stores the image and its
     * AND mask at index in the given arrays; returns null on success or the IOException message.
     * The mask is taken before depth conversion, so the source alpha decides transparency even
     * when the converted image has none.
     */
    private String convertImage(final IconTile tile, final long inputSize,
            final long totalSize, BufferedImage[] images, byte[][] andBMP,
            final int index) {
        String error = null;
        
        final ImageReader reader = ImageIO.getImageReadersBySuffix(
                ImageLoader.getExtension(tile.imgSrc.getName())).next();
        // Only read progress is tracked here; icoExport reports write progress itself.
        reader.addIIOReadProgressListener(new ReadProgress((float)inputSize / totalSize));
        
        ImageInputStream ios = null;
        try {
            ios = ImageIO.createImageInputStream(tile.imgSrc);
            reader.setInput(ios);
            if (tile.getScaledHeight() == tile.imageHeight
                    && tile.getScaledWidth() == tile.imageWidth) {
                //Do not resize.
                if (tile.getOutputBppICO() != tile.imageBitDepth) {
                    //Bit depth conversion.
                    final BufferedImage original = reader.read(reader.getMinIndex());
                    // Mask first, from the unconverted image, so its alpha is still present.
                    andBMP[index] = getANDMap(original);
                    images[index] = convertBPP(original, tile.getOutputBppICO());
                } else {
                    //Do not convert.
                    images[index] = reader.read(reader.getMinIndex());
                    andBMP[index] = getANDMap(images[index]);
                }
            } else {
                //Needs resizing.
                if (tile.getOutputBppICO() != tile.imageBitDepth
                        || tile.getOutputBppICO() < 24) {
                    //Resize and convert bpp.
                    //Scalr returns RGB or ARGB, so a depth under 24 is always converted.
                    final BufferedImage original = Scalr.resize(reader.read(reader.getMinIndex()),
                            Method.ULTRA_QUALITY, Mode.FIT_EXACT, tile.getScaledWidth(),
                            tile.getScaledHeight());
                    
                    // The mask comes from the resized image before conversion, so scaled edges
                    // keep their alpha.
                    andBMP[index] = getANDMap(original);
                    images[index] = convertBPP(original, tile.getOutputBppICO());
                } else {
                    //Just resize, do not convert.
                    images[index] = Scalr.resize(reader.read(reader.getMinIndex()),
                            Method.ULTRA_QUALITY, Mode.FIT_EXACT, tile.getScaledWidth(),
                            tile.getScaledHeight());
                    
                    andBMP[index] = getANDMap(images[index]);
                }
            }
        } catch (IOException convertIOE) {
            // Only IOException is caught here; other failures pass up to icoExport's own handlers.
            error = convertIOE.getMessage();
            System.out.println(error);
        } finally {
            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException e) {
                    //Do nothing, just cleanup
                }
            }
            reader.dispose();
        }
        
        return error;
    }
    
    /**
     * Builds the ICO AND mask: one bit per pixel, set when the pixel is mostly transparent, with
     * rows stored bottom-up and each padded to a multiple of 4 bytes. Indexed images with alpha
     * use each palette entry's alpha, other images use their alpha raster, and images with no
     * alpha return null.
     */
    private byte[] getANDMap(BufferedImage bimg) {
        final WritableRaster alpha = bimg.getAlphaRaster();
        if (bimg.getColorModel() instanceof IndexColorModel &&
                bimg.getColorModel().hasAlpha()) {
            int bi, p, a, b, i;
            
            final int bytesPerLine = getBytesPerLine1(bimg.getWidth());
            final byte[] line = new byte[bytesPerLine * bimg.getHeight()];
            final IndexColorModel icm = (IndexColorModel)bimg.getColorModel();
            final Raster raster = bimg.getRaster();
            for (int y = bimg.getHeight() - 1; y >= 0; y--) {
                for (int x = 0; x < bimg.getWidth(); x++) {
                    // The row index is flipped to match BMP's bottom-up order; e.g. with height
                    // 16, image row 15 lands in mask row 0 at byte x / 8.
                    bi = (x / 8) + (bimg.getHeight() - 1 - y) * bytesPerLine;
                    // Bit 7 is the leftmost pixel of each byte; e.g. x 10 goes in byte 1 under
                    // mask 1 << 5.
                    i = x % 8;
                    p = raster.getSample(x, y, 0);
                    a = icm.getAlpha(p);
                    // Palette alpha under 128 of 255 counts as transparent and sets the bit.
                    b = (a < 128) ? 1 : 0;
                    //Clear
                    line[bi] &= ~(1 << (7-i));
                    //Set
                    line[bi] |= (b << (7-i));
                }
            }

            return line;
        } else if (alpha != null) {
            int bi, a, b, i;

            final int bytesPerLine = getBytesPerLine1(bimg.getWidth());
            final byte[] line = new byte[bytesPerLine * bimg.getHeight()];
            // Threshold is half the alpha range for the raster's sample size; e.g. 8-bit alpha
            // gives 128 and 1-bit alpha gives 1.
            final int half = 1 << (alpha.getSampleModel().getSampleSize(0) - 1);
            for (int y = bimg.getHeight() - 1; y >= 0; y--) {
                for (int x = 0; x < bimg.getWidth(); x++) {
                    bi = (x / 8) + (bimg.getHeight() - 1 - y) * bytesPerLine;
                    i = x % 8;
                    a = alpha.getSample(x, y, 0);
                    b = (a < half) ? 1 : 0;
                    //Clear
                    line[bi] &= ~(1 << (7-i));
                    //Set
                    line[bi] |= (b << (7-i));
                }
            }
            
            return line;
        } else {
            return null;
        }
    }
    
    /**
     * Bytes in one row of a 1 bpp bitmap, rounded up to a multiple of 4; e.g. width 33 needs 5
     * bytes, padded to 8, while width 32 needs exactly 4.
     */
    private int getBytesPerLine1(int width) {
        int ret = (int)Math.ceil(width / 8f);

        if (ret % 4 != 0) {
            ret = (ret / 4 + 1) * 4;
        }

        return ret;
    }
    
    /**
     * Maps an output depth to a converter: image4j for 1, 4, 8 and 24, a redraw into
     * TYPE_USHORT_565_RGB for 16, and 32-bit for any other value.
     */
    private BufferedImage convertBPP(BufferedImage image, int bpp) {
        switch(bpp) {
            case 1: return ConvertUtil.convert1(image);
            case 4: return ConvertUtil.convert4(image);
            case 8: return ConvertUtil.convert8(image);
            case 16:
                final BufferedImage dest = new BufferedImage(image.getWidth(), image.getHeight(),
                        BufferedImage.TYPE_USHORT_565_RGB);
                final Graphics2D g2d = (Graphics2D)dest.getGraphics();
                // Src copies pixels without blending onto the blank target; TYPE_USHORT_565_RGB
                // has no alpha channel, so transparency is dropped.
                g2d.setComposite(AlphaComposite.Src);
                g2d.drawImage(image, 0, 0, null);
                return dest;
            case 24: return ConvertUtil.convert24(image);
            default: return ConvertUtil.convert32(image);
        }
    }
    
    /**
     * Turns one reader's events into overall progress on the JavaFX thread; percModifier is this
     * image's fraction of totalSize.
     */
    private class ReadProgress implements IIOReadProgressListener {
        private final float percModifier;
        /**
         * Reused for each label and only touched inside runnables on the JavaFX thread.
         */
        private final StringBuilder sb;
        private long lastCheck;
        
        private ReadProgress(final double percModifier) {
            sb = new StringBuilder("0%");
            this.percModifier = (float)percModifier;
            lastCheck = System.nanoTime();
        }
        
        @Override
        public void sequenceStarted(ImageReader src, int minIndex) {
            //Do nothing
        }

        @Override
        public void sequenceComplete(ImageReader src) {
            //Do nothing
        }

        @Override
        public void imageStarted(ImageReader src, int imageIndex) {
            //Do nothing
        }

        @Override
        public void imageProgress(ImageReader source, float percentDone) {
            //Limit ImageReader updates to about 24 fps (or 1/24 seconds).
            if (System.nanoTime() - lastCheck >= 41670000.0) {
                lastCheck = System.nanoTime();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            return;
                        }
                        // Partial progress is shown on top of finished work without being stored,
                        // capped at 100; percentDone runs 0 to 100, so percDone 30, half done and
                        // modifier 0.2 show 40%.
                        float perc = Math.min(100f, percDone
                                + percentDone * percModifier);
                        sb.delete(0, sb.length());
                        sb.append(Integer.toString(Math.round(perc)));
                        sb.append("%");
                        mainWin.updateProgress(sb.toString(), perc / 100f);
                    }
                });
            }
        }

        @Override
        public void imageComplete(ImageReader src) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled()) {
                        return;
                    }
                    // Completion adds the image's full share for good; e.g. modifier 0.2 adds 20.
                    percDone += 100f*percModifier;
                    sb.delete(0, sb.length());
                    // Floored here, while partial updates are rounded.
                    sb.append(Integer.toString((int)Math.floor(percDone)));
                    sb.append("%");
                    mainWin.updateProgress(sb.toString(), percDone / 100f);
                }
            });
        }

        @Override
        public void thumbnailStarted(ImageReader src, int imageIndex, int thumbnailIndex) {
            //Do nothing
        }

        @Override
        public void thumbnailProgress(ImageReader src, float percentDone) {
            //Do nothing
        }

        @Override
        public void thumbnailComplete(ImageReader src) {
            //Do nothing
        }

        @Override
        public void readAborted(ImageReader src) {
            //Do nothing
        }
    }
    
    /**
     * Same scheme as ReadProgress for writer events; besides ImageIO writers, icoExport calls
     * imageProgress and imageComplete on it directly.
     */
    private class WriteProgress implements IIOWriteProgressListener {
        private final float percModifier;
        private final StringBuilder sb;
        private long lastCheck;
        
        private WriteProgress(final double percModifier) {
            sb = new StringBuilder("0%");
            this.percModifier = (float)percModifier;
            lastCheck = System.nanoTime();
        }
        
        @Override
        public void imageStarted(ImageWriter source, int imageIndex) {
            //Do nothing
        }

        @Override
        public void imageProgress(ImageWriter source, float percentDone) {
            //Limit ImageWriter updates to about 24 fps (or 1/24 seconds).
            if (System.nanoTime() - lastCheck >= 41670000.0) {
                lastCheck = System.nanoTime();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            return;
                        }
                        float perc = Math.min(100f, percDone
                                + percentDone * percModifier);
                        sb.delete(0, sb.length());
                        sb.append(Integer.toString(Math.round(perc)));
                        sb.append("%");
                        mainWin.updateProgress(sb.toString(), perc / 100f);
                    }
                });
            }
        }

        @Override
        public void imageComplete(ImageWriter source) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled()) {
                        return;
                    }
                    // Each completed write raises percDone by its share, the same way as a
                    // completed read.
                    percDone += 100f*percModifier;
                    sb.delete(0, sb.length());
                    sb.append(Integer.toString((int)Math.floor(percDone)));
                    sb.append("%");
                    mainWin.updateProgress(sb.toString(), percDone / 100f);
                }
            });
        }

        @Override
        public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex) {
            //Do nothing
        }

        @Override
        public void thumbnailProgress(ImageWriter source, float percentDone) {
            //Do nothing
        }

        @Override
        public void thumbnailComplete(ImageWriter source) {
            //Do nothing
        }

        @Override
        public void writeAborted(ImageWriter source) {
            //Do nothing
        }
    }
}
