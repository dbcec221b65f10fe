/*
 * Runs the main window of a JavaFX image-list editor: it keeps an ordered list of IconTile rows in
 * a scrollable pane, imports image files or saved project entries into new rows, and starts save,
 * open, ICO export and batch export jobs behind an animated progress overlay. prepare() must run
 * first. It restores saved folders and export choices from a binary settings file in the user's
 * home folder, wires the close handler that writes them back, and plays an intro animation that
 * finally processes command-line files. The field timeLine is shared by the intro, the staggered
 * imports and the clear-fade, and each of these stops it and replaces its key frames.
 * progressTimeline is shared in the same way by the pop-up overlays, which are found again later
 * because each one is the last child of the scene root.
 */
package selrebex;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Controller for the main window, which holds the tile list, the loading flag and the remembered
 * dialog folders, and coordinates animations, pop-up overlays and modal dialogs.
 */
public class SelrebexMainWin
{
    /**
     * Written as the first value of the settings file on close; when the file is read back this
     * float is read and discarded, never compared.
     */
    public static final float VERSION = 1.01f;
    /**
     * Length in milliseconds of every overlay pop-in and pop-out; each follow-up action fires 41
     * ms later, at 195 ms.
     */
    private static final int popupAnim = 154;
    /**
     * Operation codes passed to createProgressWindow and dispatched by the switch in its final key
     * frame.
     */
    public static final int PROGRESSTYPE_SAVEPROJECT = 0;
    public static final int PROGRESSTYPE_OPENPROJECT = 1;
    public static final int PROGRESSTYPE_EXPORTBATCH = 2;
    public static final int PROGRESSTYPE_EXPORTICO = 3;
    
    /**
     * Shared small toggle images, loaded once from classpath resources when the class initialises.
     */
    public static final Image avacadoToggleLockedSmall = new Image("/selrebex/resources/gfx/Button_ToggleLocked_Small.png");
    public static final Image avacadoToggleUnlockedSmall = new Image("/selrebex/resources/gfx/Button_ToggleUnlocked_Small.png");
    
    /**
     * Set by prepare; every dialog, chooser and overlay method dereferences it, so none of them
     * may run before prepare.
     */
    private Stage primaryStage;
    
    /**
     * The onShown handler casts each child to Button and indexes children 0 to 7 for graphics and
     * tooltips, so this pane must hold at least eight children, all of them Buttons.
     */
    @FXML
    private Pane buttonPane;
    /**
     * Disabled while an overlay is up so the list can't be scrolled or edited behind it.
     */
    @FXML
    private ScrollPane iconScrollArea;
    /**
     * Holds each tile's container; its height is kept at tiles.size() * 83 + 48, for example 4
     * tiles give 380.
     */
    @FXML
    private Pane listPane;
    
    /**
     * Shared by the intro, staggered imports and the clear-fade; whichever starts stops it and
     * clears its frames, cancelling any frames of another use still pending.
     */
    private final Timeline timeLine = new Timeline();
    /**
     * Drives the pop-in and pop-out of the progress and export overlays; only one overlay
     * animation runs at a time because each use clears its key frames.
     */
    private final Timeline progressTimeline = new Timeline();
    /**
     * List order matches the vertical order of the tiles in listPane; removeItem and cloneItem
     * rely on the index to pick which tiles to offset.
     */
    private final List<IconTile> tiles = new ArrayList<>();
    /**
     * Null until a project is saved or opened; while null, saveProject asks for a file first.
     */
    private File currentProject = null;
    /**
     * True while a staggered import timeline is adding tiles; open and import refuse to start and
     * save or export report that images are loading.
     */
    private boolean loading = false;
    
    /**
     * Persisted in the settings file and used as the ChoiceBox index in the export dialog, so it
     * must stay within FORMAT_PNG..FORMAT_BMP.
     */
    private int lastFormatSelection = ImageExport.FORMAT_PNG; // 0=PNG, 1=JPG, 2=BMP
    /**
     * Slider value for JPG quality, kept within 0 to 100 and passed to batch export unrounded.
     */
    private Double lastQualitySelection = 90.0;
    
    /**
     * Start folders for the choosers default to the user's home folder and are replaced on load
     * only by paths that still exist.
     */
    private File lastSave = new File(System.getProperty("user.home"));
    private File lastOpen = new File(System.getProperty("user.home"));
    private File lastImport = new File(System.getProperty("user.home"));
    private File lastExportICO = new File(System.getProperty("user.home"));
    private File lastExport = new File(System.getProperty("user.home"));
    /**
     * Binary settings file rewritten on every window close and read once in prepare.
     */
    private final File prefFile = new File(System.getProperty("user.home"), "SelrebexSettings.guav");
    
    /**
     * Application icons attached to the help, message and overwrite dialog stages.
     */
    private List<Image> icons = new ArrayList<>();
    
    /**
     * Prepares the window to be shown and sets-up events.
     * @param _primaryStage - The primary <code>JavaFX</code> provided stage.
     * @param args - The arguments from the application.
     */
    protected void prepare(Stage _primaryStage, List<String> args)
    {
        // Registers this window in the static field of ImageLoader before any tile is created.
        ImageLoader.mainWin = this;
        // Kept for dialogs and overlays, which all use its scene root.
        primaryStage = _primaryStage;
        
        // Setting both ends of the horizontal range to 0 leaves the horizontal scroll value only
        // one possible value.
        iconScrollArea.setHmax(0.0);
        iconScrollArea.setHmin(0.0);
        
        // Load application icons
        icons.add(new Image("/selrebex/resources/gfx/GuavacadoIcon_72_16_32bit.png"));
        // Six icon images are added to icons, which each dialog copies onto its own stage.
        icons.add(new Image("/selrebex/resources/gfx/GuavacadoIcon_72_24_32bit.png"));
        icons.add(new Image("/selrebex/resources/gfx/GuavacadoIcon_72_32_32bit.png"));
        icons.add(new Image("/selrebex/resources/gfx/GuavacadoIcon_72_48_32bit.png"));
        icons.add(new Image("/selrebex/resources/gfx/GuavacadoIcon_72_64_32bit.png"));
        icons.add(new Image("/selrebex/resources/gfx/GuavacadoIcon_72_72_32bit.png"));
        
        // Prepare progress timeline
        progressTimeline.setCycleCount(1);
        
        // Import settings here
        if(prefFile.exists())
        {
            // Declared outside the try so the finally block can close it after a partial read.
            DataInputStream dis = null;
            // Failure of any read, for example an EOFException from a truncated file, is caught
            // and printed, and all settings keep their defaults because no field is assigned until
            // every read succeeds.
            try
            {
                // Values are read in the same order the close handler writes them: float, five UTF
                // paths, int format, double quality; changing one side without the other misreads
                // every later value.
                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(prefFile)));
                // Version value is consumed only to advance the stream.
                dis.readFloat();
                String lSave = dis.readUTF();
                String lOpen = dis.readUTF();
                String lImport = dis.readUTF();
                String lExpICO = dis.readUTF();
                String lExp = dis.readUTF();
                int lastFormat = dis.readInt();
                double lastQuality = dis.readDouble();
                
                // Each stored folder is accepted only if it still exists, so a deleted folder
                // falls back to the home folder.
                File file = new File(lSave);
                if(file.exists())
                    lastSave = file;
                file = new File(lOpen);
                if(file.exists())
                    lastOpen = file;
                file = new File(lImport);
                if(file.exists())
                    lastImport = file;
                file = new File(lExpICO);
                if(file.exists())
                    lastExportICO = file;
                file = new File(lExp);
                if(file.exists())
                    lastExport = file;
                
                // An out-of-range stored format keeps the current default; for example a stored
                // value one above FORMAT_BMP leaves lastFormatSelection at FORMAT_PNG.
                lastFormatSelection = (lastFormat >= ImageExport.FORMAT_PNG && lastFormat <= ImageExport.FORMAT_BMP ? lastFormat : lastFormatSelection);
                // Quality must lie in 0..100 inclusive; a stored 150.0 keeps the default 90.0.
                lastQualitySelection = (lastQuality >= 0 && lastQuality <= 100 ? lastQuality : lastQualitySelection);
            }catch(Exception ex){System.out.println("Selrebex was unable to save the settings file:\n" + ex.getMessage());}
            finally
            {
                // Closed even after a failed read; an error on close is ignored.
                if(dis != null)
                {
                    try
                    {
                        dis.close();
                    }catch(IOException ex){}
                }
            }
        }
        
        // Setup on close action
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>()
        {
            // Runs before the window closes; the event is not consumed, so closing proceeds once
            // settings are written.
            @Override
            public void handle(WindowEvent event)
            {
                // Background work in the four helper classes and in every tile is told to stop and
                // both timelines are halted before the settings are saved.
                ImageLoader.setCancelled();
                ImageExport.setCancelled();
                ProjectSave.setCancelled();
                ProjectOpen.setCancelled();
                for(IconTile tile : tiles)
                    tile.stopOperations();
                // Stopping the timelines prevents pending key frames, such as staggered imports,
                // from touching the scene after close.
                timeLine.stop();
                progressTimeline.stop();
                
                // Export settings here
                DataOutputStream dos = null;
                // Write failures are printed and otherwise ignored, so the next start simply keeps
                // its defaults.
                try
                {
                    // Replaces the whole settings file each time; the field order below must match
                    // the reader in prepare.
                    dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(prefFile)));
                    // getPath returns a relative string if a stored File was relative, and it is
                    // written as is.
                    dos.writeFloat(VERSION);
                    dos.writeUTF(lastSave.getPath());
                    dos.writeUTF(lastOpen.getPath());
                    dos.writeUTF(lastImport.getPath());
                    dos.writeUTF(lastExportICO.getPath());
                    dos.writeUTF(lastExport.getPath());
                    dos.writeInt(lastFormatSelection);
                    dos.writeDouble(lastQualitySelection);
                }catch(IOException ex){System.out.println("Selrebex was unable to save the settings file:\n" + ex.getMessage());}
                finally
                {
                    if(dos != null)
                    {
                        try
                        {
                            dos.close();
                        }catch(IOException ex){}
                    }
                }
            }
        });
        
        // Set-up button pane animation here
        primaryStage.setOnShown(new EventHandler<WindowEvent>()
        {
            @Override
            public void handle(WindowEvent event)
            {
                // Slides the button pane to x = -1 over 600 ms; its start value is whatever
                // translateX holds when play() runs, set just before play.
                timeLine.getKeyFrames().add(new KeyFrame(Duration.millis(600), new KeyValue(buttonPane.translateXProperty(), -1, Interpolator.EASE_OUT)));
                // Buttons stay disabled until the last intro key frame re-enables them.
                buttonPane.setDisable(true);
                
                ((Button)buttonPane.getChildren().get(0)).setGraphic(new ImageView(new Image("/selrebex/resources/gfx/Button_NewProject.png")));
                ((Button)buttonPane.getChildren().get(1)).setGraphic(new ImageView(new Image("/selrebex/resources/gfx/Button_OpenProject.png")));
                ((Button)buttonPane.getChildren().get(2)).setGraphic(new ImageView(new Image("/selrebex/resources/gfx/Button_SaveProject.png")));
                ((Button)buttonPane.getChildren().get(3)).setGraphic(new ImageView(new Image("/selrebex/resources/gfx/Button_SaveProjectAs.png")));
                ((Button)buttonPane.getChildren().get(4)).setGraphic(new ImageView(new Image("/selrebex/resources/gfx/Button_Import.png")));
                ((Button)buttonPane.getChildren().get(5)).setGraphic(new ImageView(new Image("/selrebex/resources/gfx/Button_ExportIco.png")));
                ((Button)buttonPane.getChildren().get(6)).setGraphic(new ImageView(new Image("/selrebex/resources/gfx/Button_ExportBatch.png")));
                ((Button)buttonPane.getChildren().get(7)).setGraphic(new ImageView(new Image("/selrebex/resources/gfx/Button_Help.png")));
                
                // Tooltip indexes follow the same child order as the graphics above.
                Tooltip.install(buttonPane.getChildren().get(0), new Tooltip("New Selrebex project"));
                Tooltip.install(buttonPane.getChildren().get(1), new Tooltip("Open Selrebex project"));
                Tooltip.install(buttonPane.getChildren().get(2), new Tooltip("Save Selrebex project"));
                Tooltip.install(buttonPane.getChildren().get(3), new Tooltip("Save As Selrebex project"));
                Tooltip.install(buttonPane.getChildren().get(4), new Tooltip("Import images"));
                Tooltip.install(buttonPane.getChildren().get(5), new Tooltip("Export project as an icon (.ico)"));
                Tooltip.install(buttonPane.getChildren().get(6), new Tooltip("Export project as separate images"));
                Tooltip.install(buttonPane.getChildren().get(7), new Tooltip("Get help with Selrebex"));
                
                // Each button is lifted by the last button's translateY plus 64 px; with that
                // button at 0 the offset is 64.
                int offset = (int)buttonPane.getChildren().get(buttonPane.getChildren().size() - 1).getTranslateY() + 64;
                // Frames run from bottom to top: with 8 buttons, button 7 holds its lifted
                // position until 400 ms and lands at 1100 ms, while button 0 holds until 981 ms
                // and lands at 1681 ms.
                for(int i = 0; i < buttonPane.getChildren().size(); i++)
                {
                    Button b = (Button)buttonPane.getChildren().get(i);
                    b.setFocusTraversable(false);
                    // The first frame pins the lifted position at its start time so the drop
                    // begins late; the second frame's target is read before the shift below, so
                    // each button returns to its layout position.
                    timeLine.getKeyFrames().addAll(new KeyFrame(Duration.millis(400 + (83 * (buttonPane.getChildren().size() - 1 - i))), new KeyValue(b.translateYProperty(), b.getTranslateY() - offset)),
                                                   new KeyFrame(Duration.millis(1100 + (83 * (buttonPane.getChildren().size() - 1 - i))), new KeyValue(b.translateYProperty(), b.getTranslateY(), Interpolator.EASE_OUT)));
                    // Lifts the button now so it is hidden above its slot before the timeline
                    // starts.
                    b.setTranslateY(b.getTranslateY() - offset);
                }
                // Fires when the last button (index 0) lands, 1681 ms for 8 buttons, then unlocks
                // the pane and handles launch arguments.
                timeLine.getKeyFrames().add(new KeyFrame(Duration.millis(1100 + (83 * (buttonPane.getChildren().size() - 1))), new EventHandler<ActionEvent>(){
                    @Override
                    public void handle(ActionEvent event)
                    {
                        // Launch arguments are processed only after the intro, so imports never
                        // run on disabled buttons.
                        buttonPane.setDisable(false);
                        // If files have been passed into the application, import them as projects or RAW images
                        if(!args.isEmpty())
                        {
                            // Collects non-project arguments in order; with "a.png b.png c.gpf",
                            // both images are dropped and only the project is opened.
                            List<File> files = new ArrayList<>();
                            for(String arg : args)
                            {
                                // The first project argument wins; any arguments after it are not
                                // examined.
                                if(Main.isGPF(arg)) // Load project, discard others RAW images if project found
                                {
                                    // Discards images gathered before the project so the project
                                    // alone fills the list.
                                    files.clear();
                                    createProgressWindow(PROGRESSTYPE_OPENPROJECT, new File(arg));
                                    break; // Leave loop here to avoid other RAW images loading
                                }else{
                                    files.add(new File(arg));
                                }
                            }
                            // Guard needed because beginImport reads files[0] unconditionally.
                            if(!files.isEmpty())
                                beginImport(files);
                        }
                    }
                }));
                // Puts the pane off to the left by its own width so the 600 ms slide-in starts off
                // screen.
                buttonPane.setTranslateX(-buttonPane.getWidth());
                // One run only; later uses of timeLine replace these frames.
                timeLine.setCycleCount(1);
                // Starts the intro; all later frames and handlers are relative to this moment.
                timeLine.play();
            }
        });
    }
    
    /**
     * Gets the current project file.
     * @return The file reference to the opened project file, null if not existent.
     */
    protected File getCurrentProjectFile()
    {
        return currentProject;
    }
    
    /**
     * Gets the list pane.
     * @return The list pane 
     */
    protected Pane getListPane()
    {
        return listPane;
    }
    
    /**
     * Gets the tiles list.
     * @return The list of tiles.
     */
    protected List<IconTile> getTiles()
    {
        return tiles;
    }
    
    /**
     * Removes an item from the list and shifts items below up.
     * @param tile - The IconTile to remove.
     */
    protected void removeItem(IconTile tile)
    {
        // The tile must be in tiles; its index decides which tiles below it are shifted.
        int index = tiles.indexOf(tile);
        // Removes the tile's nodes before it leaves the list so its scene entries and list
        // position stay in step.
        tile.removeFromScene();
        // Removes by index, not by object, using the position found above.
        tiles.remove(index);
        // When tiles remain below, each of them gets setNewYOffset(83.0), one row height; when the
        // removed tile was last, the pane height is recomputed directly, for example 2 remaining
        // tiles give 2 * 83 + 48 = 214.
        if(index < tiles.size())
        {
            for(int i = index; i < tiles.size(); i++)
            {
                tiles.get(i).setNewYOffset(83.0);
            }
        }else{
            // Same height formula used wherever tiles are added.
            listPane.setMaxHeight((tiles.size() * 83.0) + 48.0);
            listPane.setMinHeight((tiles.size() * 83.0) + 48.0);
            listPane.setPrefHeight((tiles.size() * 83.0) + 48.0);
        }
        // Moves focus to the button pane so it does not stay on a node that was just removed.
        buttonPane.requestFocus();
    }
    
    /**
     * Clones an item on the list and shifts items below down.
     * @param tile - The IconTile to clone.
     */
    protected void cloneItem(IconTile tile)
    {
        // The clone goes directly below the original, at index + 1.
        int index = tiles.indexOf(tile);
        // When the original is not last, every later tile gets setNewYOffset(-83.0) before the
        // insert; for example cloning index 1 of 4 offsets indexes 2 and 3, and the clone becomes
        // the new index 2.
        if(index < tiles.size() - 1)
        {
            for(int i = (index + 1); i < tiles.size(); i++)
            {
                tiles.get(i).setNewYOffset(-83.0);
            }
            // The new tile is built from the original, its index, the list pane and this window,
            // and inserted after the original.
            tiles.add(index + 1, new IconTile(tile, index, listPane, this));
        }else{
            // The original is last, so nothing moves and the clone is appended.
            tiles.add(new IconTile(tile, index, listPane, this));
        }
    }
    
    /**
     * Create new project area.
     * @param event The event used to perform this action.
     */
    @FXML
    protected void newProject(ActionEvent event)
    {
        // With no tiles there is nothing to clear, so the title and currentProject are left as
        // they are.
        if(tiles.isEmpty() == false) // Disregard if empty already
        {
            // Forgetting the project file makes the next save ask for a location.
            currentProject = null;
            primaryStage.setTitle("Selrebex");
            // Null means clear only, with no project entries to import afterwards.
            clearProjectArea(null);
        }
    }
    
    /**
     * Clears the current project from the window and starts import if specified.
     * @param filesToOpen - List of files to open or null if directed elsewhere.
     */
    private void clearProjectArea(final ProjectOpen.projectImage[] filesToOpen)
    {
        // If a staggered import is still running, its tiles are stopped and the flag is reset; the
        // timeline stop below drops its remaining frames.
        if(loading)
        {
            for(final IconTile tile : tiles)
            {
                tile.stopOperations();
            }
            loading = false;
        }
        // Buttons stay disabled until the tiles are removed at 339 ms.
        buttonPane.setDisable(true);
        // Stopping and clearing timeLine cancels any pending intro or import frames before the
        // fade frames are added.
        timeLine.stop();
        timeLine.getKeyFrames().clear();
        // Fades the list from opacity 1 to 0 over 328 ms, then removes the tiles at 339 ms, after
        // the fade has finished.
        timeLine.getKeyFrames().addAll(new KeyFrame(Duration.ZERO, new KeyValue(listPane.opacityProperty(), 1)),
                                       new KeyFrame(Duration.millis(328), new KeyValue(listPane.opacityProperty(), 0, Interpolator.EASE_IN)),
                                       new KeyFrame(Duration.millis(339), new EventHandler<ActionEvent>(){
                                            @Override
                                            public void handle(ActionEvent event)
                                            {
                                                // Each tile is stopped before its container is
                                                // detached, then the list is emptied so indexes
                                                // restart at 0.
                                                for(final IconTile tile : tiles)
                                                {
                                                    tile.stopOperations();
                                                    listPane.getChildren().remove(tile.container);
                                                }
                                                // Opacity is restored only after the nodes are gone,
                                                // so the empty pane reappears without the old tiles.
                                                tiles.clear();
                                                listPane.setOpacity(1);
                                                buttonPane.setDisable(false);
                                                // Height of an empty list, the same value the
                                                // formula gives for one tile, 83 + 48 = 131.
                                                listPane.setMaxHeight(131);
                                                listPane.setMinHeight(131);
                                                listPane.setPrefHeight(131);
                                                // Only a request to the JVM to collect the images of
                                                // the removed tiles.
                                                System.gc();
                                                
                                                // Project entries are imported only after the clear,
                                                // so their tiles start at index 0 in an empty list.
                                                if(filesToOpen != null) // Project is being opened
                                                    beginImport(filesToOpen);
                                            }
                                        }));
        // The fade runs asynchronously; the listener below is attached before any of its frames
        // fire.
        timeLine.play();
        // For a new project only, a one-shot listener guards the scroll position while the list
        // shrinks.
        if(filesToOpen == null) // Create project
        {
            // Restore the scroll position once if the shrinking list jumps it to the bottom
            iconScrollArea.vvalueProperty().addListener(new ChangeListener<Number>(){
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldVal, Number newVal)
                {
                    // The listener removes itself on the first change, and only when that change
                    // jumps to the bottom (1) is the previous scroll value restored.
                    if(newVal.doubleValue() == 1)
                    {
                        iconScrollArea.vvalueProperty().removeListener(this);
                        iconScrollArea.setVvalue(oldVal.doubleValue());
                    }else{
                        iconScrollArea.vvalueProperty().removeListener(this);
                    }
                }
            });
        }
    }
    
    /**
     * Opens a saved project.
     * @param event The event used to perform this action.
     */
    @FXML
    protected void openProject(ActionEvent event)
    {
        // Opening is refused while a staggered import is adding tiles.
        if(loading == false)
        {
            FileChooser fc = new FileChooser();
            fc.setTitle("Open Selrebex Project");
            // The start folder is set only if it still exists, since the chooser rejects a missing
            // folder.
            if(lastOpen.exists())
                fc.setInitialDirectory(lastOpen);
            fc.getExtensionFilters().addAll(new ExtensionFilter("Selrebex Project File", "*.gpf"));
            File file = fc.showOpenDialog(primaryStage);
            if(file != null)
            {
                // Remembers the folder of the chosen file, not the file itself, for the next open.
                lastOpen = file.getParentFile();
                // The actual read runs from the overlay's final key frame, which in turn calls
                // finishProgress.
                createProgressWindow(PROGRESSTYPE_OPENPROJECT, file);
            }
        }else{
            // Explains why the button did nothing.
            popMessage("FYI", "Selrebex is currently loading images.");
        }
    }
    
    /**
     * Saves a project.
     * @param event The event used to perform this action.
     */
    @FXML
    protected void saveProject(ActionEvent event)
    {
        // Saving needs at least one tile and no import or tile read in progress.
        if(tiles.isEmpty() == false && imagesLoading() == false)
        {
            // First save of an unnamed project asks for a location; later saves reuse
            // currentProject silently.
            if(currentProject == null)
            {
                FileChooser fc = new FileChooser();
                fc.setTitle("Save Selrebex Project");
                if(lastSave.exists())
                    fc.setInitialDirectory(lastSave);
                fc.getExtensionFilters().addAll(new ExtensionFilter("Selrebex Project File", "*.gpf"));
                File file = fc.showSaveDialog(primaryStage);
                if(file != null)
                {
                    // currentProject is set before the save starts so the save job and the title
                    // use the chosen file.
                    lastSave = file.getParentFile();
                    currentProject = file;
                    // Drops the last four characters of the file name, the length of ".gpf"; for
                    // example "set.gpf" shows "Selrebex - set".
                    primaryStage.setTitle("Selrebex - " + currentProject.getName().substring(0, currentProject.getName().length() - 4));
                    createProgressWindow(PROGRESSTYPE_SAVEPROJECT, currentProject);
                }
            }else{
                // Overwrites the known project file without a prompt.
                createProgressWindow(PROGRESSTYPE_SAVEPROJECT, currentProject);
            }
        }else if(imagesLoading()){
            // The loading check comes first, so an empty list that is also loading shows this
            // message.
            popMessage("FYI", "Selrebex cannot complete this action while images are still loading.");
        }else if(tiles.isEmpty()){
            // The branches are exclusive, so only one message appears per click.
            popMessage("FYI", "There is nothing within the project to save.");
        }
    }
    
    /**
     * Saves a project as.
     * @param event The event used to perform this action.
     */
    @FXML
    protected void saveProjectAs(ActionEvent event)
    {
        // Same guards as saveProject, but the chooser is always shown and the chosen file replaces
        // currentProject.
        if(tiles.isEmpty() == false && imagesLoading() == false)
        {
            FileChooser fc = new FileChooser();
            fc.setTitle("Save Selrebex Project As");
            if(lastSave.exists())
                fc.setInitialDirectory(lastSave);
            fc.getExtensionFilters().addAll(new ExtensionFilter("Selrebex Project File", "*.gpf"));
            File file = fc.showSaveDialog(primaryStage);
            if(file != null)
            {
                // The chooser's folder becomes the next start folder for both save and save-as.
                lastSave = file.getParentFile();
                currentProject = file;
                // Title uses the same four-character trim as saveProject.
                primaryStage.setTitle("Selrebex - " + currentProject.getName().substring(0, currentProject.getName().length() - 4));
                createProgressWindow(PROGRESSTYPE_SAVEPROJECT, currentProject);
            }
        }else if(imagesLoading()){
            popMessage("FYI", "Selrebex is currently loading images.");
        }else if(tiles.isEmpty()){
            popMessage("FYI", "There is nothing within the project to save.");
        }
    }
    
    /**
     * Imports image(s).
     * @param event The event used to perform this action.
     */
    @FXML
    protected void importImage(ActionEvent event)
    {
        // Import is refused while a previous staggered import is still running.
        if(loading == false)
        {
            FileChooser fc = new FileChooser();
            fc.setTitle("Import Images");
            if(lastImport.exists())
                fc.setInitialDirectory(lastImport);
            fc.getExtensionFilters().addAll(new ExtensionFilter("All Supported Formats", "*.png", "*.jpg", "*.jpeg", "*.bmp"),
                                            new ExtensionFilter("Portable Network Graphics", "*.png"),
                                            new ExtensionFilter("Joint Photographic Experts Group", "*.jpg", "*.jpeg"),
                                            new ExtensionFilter("Bitmap", "*.bmp"));
            // Returns null on cancel, and otherwise a list holding at least one file.
            List<File> files = fc.showOpenMultipleDialog(primaryStage);
            if(files != null)
            {
                // Only the first file's folder is remembered; all chosen files come from the same
                // dialog.
                lastImport = files.get(0).getParentFile();
                beginImport(files);
            }
        }else{
            popMessage("FYI", "Selrebex is currently loading images.");
        }
    }
    
    /**
     * Imports an image to a tile.
     * @param images - A <code>List</code> of images to import.
     */
    protected void beginImport(final List<File> images)
    {
        // Converts to an array and uses the File[] overload, which needs at least one element.
        beginImport(images.toArray(new File[images.size()]));
    }
    
    /**
     * Imports images to a tile.
     * @param files - An array of images to import.
     */
    protected void beginImport(final File[] files)
    {
        // The first file becomes a tile at once; files must not be empty because files[0] is read
        // unconditionally.
        IconTile newTile = new IconTile(files[0], this);
        // The new tile is placed at the current end of the list before it is added to tiles, so
        // its index equals the old size.
        newTile.addToScene(tiles.size(), listPane);
        tiles.add(newTile);
        // Pane height follows the formula size * 83 + 48; one tile gives 131.
        listPane.setMaxHeight((tiles.size() * 83.0) + 48.0);
        listPane.setMinHeight((tiles.size() * 83.0) + 48.0);
        listPane.setPrefHeight((tiles.size() * 83.0) + 48.0);
        
        // A single file needs no timeline and leaves the loading flag unchanged.
        if(files.length > 1)
        {
            // Blocks open and import, and makes save and export report loading, until the final
            // frame clears it.
            loading = true;
            // Reuses the shared timeline, which cancels any intro or fade frames still pending.
            timeLine.stop();
            timeLine.getKeyFrames().clear();
            // File i is added at i * 142 ms; for three files, files 1 and 2 appear at 142 and 284
            // ms.
            for(int i = 1; i < files.length; i++)
            {
                // Each handler captures its own final reference because the loop variable cannot
                // be captured.
                final File file = files[i];
                // The tile is built inside the handler, so the list grows one row per frame and
                // tiles.size() is read at that moment.
                timeLine.getKeyFrames().add(new KeyFrame(Duration.millis(i * 142), new EventHandler<ActionEvent>(){
                    @Override
                    public void handle(ActionEvent event)
                    {
                        IconTile newTile = new IconTile(file, SelrebexMainWin.this);
                        newTile.addToScene(tiles.size(), listPane);
                        tiles.add(newTile);
                        listPane.setMaxHeight((tiles.size() * 83.0) + 48.0);
                        listPane.setMinHeight((tiles.size() * 83.0) + 48.0);
                        listPane.setPrefHeight((tiles.size() * 83.0) + 48.0);
                    }
                }));
            }
            // Clears the loading flag at files.length * 142 ms, which is 426 ms for three files,
            // one interval after the last tile.
            timeLine.getKeyFrames().add(new KeyFrame(Duration.millis(files.length * 142), new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event)
                {
                    loading = false;
                }
            }));
            timeLine.play();
        }
    }
    
    /**
     * Imports project images array to file list.
     * @param projectImages - An array of project images to import.
     */
    protected void beginImport(final ProjectOpen.projectImage[] projectImages)
    {
        // Find first good image, and load it
        int index = -1;
        // index stays -1 and numAdded stays 0 when no entry is good, in which case nothing is
        // added and no timeline starts.
        int numAdded = 0;
        // Scans for the first entry whose isGood flag is set; entries before it are skipped.
        for(int i = 0; i < projectImages.length; i++)
        {
            // Only entries marked good become tiles; the others are skipped here and in the loop
            // below.
            if(projectImages[i].isGood)
            {
                index = i;
                numAdded = 1;
                // The tile is built from the stored path, then given the whole entry through
                // setFromProjectLoad after it joins the scene.
                IconTile newTile = new IconTile(projectImages[i].path, this);
                newTile.addToScene(tiles.size(), listPane);
                // Called after addToScene, the same order used for the staggered tiles below.
                newTile.setFromProjectLoad(projectImages[i]);
                tiles.add(newTile);
                listPane.setMaxHeight((tiles.size() * 83.0) + 48.0);
                listPane.setMinHeight((tiles.size() * 83.0) + 48.0);
                listPane.setPrefHeight((tiles.size() * 83.0) + 48.0);
                // Stops at the first good entry; the remaining entries are scheduled below.
                break;
            }
        }
        // Schedules the rest only if a good entry was found and at least one entry follows it.
        if(projectImages.length > index + 1 && index >= 0)
        {
            // Blocks open and import until the final frame resets the flag.
            loading = true;
            timeLine.stop();
            timeLine.getKeyFrames().clear();
            // Timing uses the entry's array index: with entries good, bad, good, the third one is
            // added at 2 * 142 = 284 ms.
            for(int i = index + 1; i < projectImages.length; i++)
            {
                final ProjectOpen.projectImage pi = projectImages[i];
                // Bad entries get no frame, so the list shows only the good ones in their stored
                // order.
                if(!pi.isGood)
                    continue;
                numAdded++;
                // Each frame captures its own entry and appends it to the end of the list when it
                // fires.
                timeLine.getKeyFrames().add(new KeyFrame(Duration.millis(i * 142), new EventHandler<ActionEvent>(){
                    @Override
                    public void handle(ActionEvent event)
                    {
                        IconTile newTile = new IconTile(pi.path, SelrebexMainWin.this);
                        newTile.addToScene(tiles.size(), listPane);
                        newTile.setFromProjectLoad(pi);
                        tiles.add(newTile);
                        listPane.setMaxHeight((tiles.size() * 83.0) + 48.0);
                        listPane.setMinHeight((tiles.size() * 83.0) + 48.0);
                        listPane.setPrefHeight((tiles.size() * 83.0) + 48.0);
                    }
                }));
            }
            // numAdded counts the good entries including the first; with good, bad, good it is 2,
            // so the flag clears at 284 ms.
            timeLine.getKeyFrames().add(new KeyFrame(Duration.millis(numAdded * 142), new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event)
                {
                    loading = false;
                }
            }));
            timeLine.play();
        }
    }
    
    /**
     * Exports an ICO icon.
     * @param event The event used to perform this action.
     */
    @FXML
    protected void exportIco(ActionEvent event)
    {
        // Export needs at least one tile and no loading; the loading check runs first, as in the
        // save methods.
        if(tiles.isEmpty() == false && imagesLoading() == false)
        {
            FileChooser fc = new FileChooser();
            fc.setTitle("Export Icon");
            if(lastExportICO.exists())
                fc.setInitialDirectory(lastExportICO);
            fc.getExtensionFilters().add(new ExtensionFilter("Icon", "*.ico"));
            File file = fc.showSaveDialog(primaryStage);
            if(file != null)
            {
                // Remembers the folder of the chosen .ico file for the next export.
                lastExportICO = file.getParentFile();
                createProgressWindow(PROGRESSTYPE_EXPORTICO, file);
            }
        }else if(imagesLoading()){
            popMessage("FYI", "Selrebex is currently loading images.");
        }else if(tiles.isEmpty()){
            popMessage("FYI", "There are no loaded images to export.");
        }
    }
    
    /**
     * Exports an image or images.
     * @param event The event used to perform this action.
     */
    @FXML
    protected void export(ActionEvent event)
    {
        // Same guards as exportIco; the folder is chosen first and the format second.
        if(tiles.isEmpty() == false && imagesLoading() == false)
        {
            DirectoryChooser dc = new DirectoryChooser();
            dc.setTitle("Export Images");
            if(lastExport.exists())
                dc.setInitialDirectory(lastExport);
            File file = dc.showDialog(primaryStage);
            if(file != null)
            {
                // Stored before the format dialog, because clearExportDialog passes lastExport to
                // the batch job; it stays updated even if the format dialog is cancelled.
                lastExport = file;
                // Opens the in-window format overlay, which starts the export only when Okay is
                // pressed.
                createExportDialog();
            }
        }else if(imagesLoading()){
            popMessage("FYI", "Selrebex is currently loading images.");
        }else if(tiles.isEmpty()){
            popMessage("FYI", "There are no loaded images to export.");
        }
    }
    
    /**
     * Displays the help window.
     * @param event The event used to perform this action.
     */
    @FXML
    protected void help(ActionEvent event)
    {
        // Any failure to load or show the dialog is printed and the main window is left unchanged.
        try
        {
            Stage dialogStage = new Stage(StageStyle.DECORATED);
            // The FXML resource is looked up through the Main class.
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/selrebex/resources/fxml/GuavaHelp.fxml"));
            Pane dialogPane = loader.<Pane>load();
            GuavHelp controller = loader.<GuavHelp>getController();
            // The help controller receives the dialog stage and the live list of toolbar buttons.
            controller.prepare(dialogStage, buttonPane.getChildren());

            Scene scene = new Scene(dialogPane);
            scene.getStylesheets().add(Main.class.getResource("/selrebex/resources/fxml/SelrebexTheme.css").toExternalForm());
            dialogStage.setScene(scene);
            dialogStage.initOwner(primaryStage);
            // Application-modal, so the main window takes no input until help is closed.
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.getIcons().addAll(icons);
            dialogStage.setTitle("Selrebex Help");
            dialogStage.show();
        }catch(Exception ex){System.out.println("Unable to display help window due to the following error:");System.out.println(ex.getMessage());}
    }
    
    /***
     * Create progress window.
     * @param progressType - The type of progress action to perform, identify using class constants;
     * @param path - The path to pass to the progress action if any, otherwise null.
     */
    private void createProgressWindow(final int progressType, final File path)
    {
        // Both stay disabled until finishProgress or the job ends the overlay.
        buttonPane.setDisable(true);
        iconScrollArea.setDisable(true);
        
        // The overlay is a 256 px square.
        double paneSize = 256.0;
        
        Pane rootContainer = new Pane();
        rootContainer.setPrefSize(paneSize, paneSize);
        rootContainer.setMaxSize(paneSize, paneSize);
        rootContainer.setMinSize(paneSize, paneSize);
        // Centered in the scene by translation: in an 800 x 600 scene it sits at (272, 172).
        rootContainer.setTranslateX((primaryStage.getScene().getWidth() / 2) - (paneSize / 2));
        rootContainer.setTranslateY((primaryStage.getScene().getHeight() / 2) - (paneSize / 2));
        
        Pane expPane = new Pane();
        expPane.setLayoutX(0);
        expPane.setLayoutY(0);
        expPane.setPrefSize(paneSize, paneSize);
        expPane.setMaxSize(paneSize, paneSize);
        expPane.setMinSize(paneSize, paneSize);
        expPane.getStyleClass().add("popup-pane");
        rootContainer.getChildren().add(expPane);
        
        // Grey track circle of radius 0.8 * 128 = 102.4 px, centered in the square.
        Circle arcBackground = new Circle((paneSize / 2), (paneSize / 2), ((paneSize / 2) * 0.8f), Color.TRANSPARENT);
        arcBackground.setStroke(Color.DARKGREY);
        arcBackground.setStrokeWidth(15);
        arcBackground.setStrokeType(StrokeType.CENTERED);
        
        // Progress arc starts at 90 degrees (the top) with length 0; updateProgress sets a
        // negative length so it grows clockwise.
        Arc arcProgress = new Arc((paneSize / 2), (paneSize / 2), ((paneSize / 2) * 0.8f), ((paneSize / 2) * 0.8f), 90, 0);
        arcProgress.setType(ArcType.OPEN);
        arcProgress.setFill(Color.TRANSPARENT);
        arcProgress.setStroke(Color.CYAN);
        arcProgress.setStrokeWidth(11);
        arcProgress.setStrokeType(StrokeType.CENTERED);
        
        HBox textBox = new HBox();
        textBox.setPrefSize(paneSize, paneSize);
        textBox.setMinSize(paneSize, paneSize);
        textBox.setMaxSize(paneSize, paneSize);
        textBox.setAlignment(Pos.CENTER);
        // Starts at "0%" until the first updateProgress call.
        Label progressLabel = new Label("0%");
        progressLabel.setStyle("-fx-text-fill: rgb(80, 80, 80);" +
                               "-fx-font-size: 22px;" +
                               "-fx-font-weight: bold;");
        textBox.getChildren().add(progressLabel);
        
        // Child order matters: updateProgress reads the arc at index 1 and the text box at index
        // 2.
        expPane.getChildren().addAll(arcBackground, arcProgress, textBox);
        ((Pane)primaryStage.getScene().getRoot()).getChildren().add(rootContainer);
        
        // Starts invisible; the first key frame fades it in from this value because the timeline
        // has no zero frame for opacity.
        rootContainer.setOpacity(0);
        // Stopping and clearing drops any pending pop-out frames before the pop-in frames are
        // added.
        progressTimeline.stop();
        progressTimeline.getKeyFrames().clear();
        // Pop-in: opacity 0 to 1, rotation -13 to 0 degrees and scale 0.8 to 1 over 154 ms; at 195
        // ms the requested job starts, after the overlay has settled.
        progressTimeline.getKeyFrames().addAll(new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.opacityProperty(), 1, Interpolator.EASE_OUT)),
                                               new KeyFrame(Duration.ZERO, new KeyValue(rootContainer.rotateProperty(), -13)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.rotateProperty(), 0, Interpolator.EASE_OUT)),
                                               new KeyFrame(Duration.ZERO, new KeyValue(rootContainer.scaleXProperty(), 0.80)),
                                               new KeyFrame(Duration.ZERO, new KeyValue(rootContainer.scaleYProperty(), 0.80)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.scaleXProperty(), 1, Interpolator.EASE_OUT)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.scaleYProperty(), 1, Interpolator.EASE_OUT)),
                                               new KeyFrame(Duration.millis(popupAnim + 41), new EventHandler<ActionEvent>(){
                                                    @Override
                                                    public void handle(ActionEvent event)
                                                    {
                                                        // The job starts inside this handler, so it only
                                                        // begins once the overlay is fully shown.
                                                        switch(progressType)
                                                        {
                                                            // Save receives only this window; the path argument
                                                            // is not passed for this type.
                                                            case PROGRESSTYPE_SAVEPROJECT: ProjectSave.saveProject(SelrebexMainWin.this); break;
                                                            case PROGRESSTYPE_OPENPROJECT: ProjectOpen.openProject(SelrebexMainWin.this, path); break;
                                                            // Batch export gets the chosen folder and the
                                                            // current quality and format selections.
                                                            case PROGRESSTYPE_EXPORTBATCH: ImageExport.startBatchExport(path, lastQualitySelection, lastFormatSelection, SelrebexMainWin.this); break;
                                                            case PROGRESSTYPE_EXPORTICO: ImageExport.startIcoExport(path, SelrebexMainWin.this); break;
                                                        }
                                                    }
                                               }));
        progressTimeline.play();
    }
    
    /***
     * Update progress window.
     * @param text - The text to show on the label.
     * @param percDone - Float value between 0 and 1 inclusive.
     */
    protected void updateProgress(String text, float percDone)
    {
        // Finds the overlay as the last child of the scene root and its inner pane as child 0; it
        // must run while the progress overlay is still last, and like any scene change on the
        // JavaFX Application Thread. The label text is replaced and the arc length set to -360 *
        // percDone, so 0.25 draws a quarter turn clockwise from the top.
        Pane expPane = (Pane)((Pane)((Pane)primaryStage.getScene().getRoot()).getChildren().get(((Pane)primaryStage.getScene().getRoot()).getChildren().size() - 1)).getChildren().get(0);
        ((Label)((HBox)expPane.getChildren().get(2)).getChildren().get(0)).setText(text);
        ((Arc)expPane.getChildren().get(1)).setLength(-360.0f * percDone);
    }
    
    /***
     * Finish OpenProject progress window and clear project area if needed.
     * @param entries - Array of images or null.
     * @param projectPath - Project file path or null.
     */
    protected void finishProgress(final ProjectOpen.projectImage[] entries, final File projectPath)
    {
        // Assumes the progress overlay is still the last child of the scene root.
        final Pane rootContainer = (Pane)((Pane)primaryStage.getScene().getRoot()).getChildren().get(((Pane)primaryStage.getScene().getRoot()).getChildren().size() - 1);
        // Replaces the pop-in frames with the reverse pop-out: opacity to 0, rotation to -13 and
        // scale to 0.8 over 154 ms.
        progressTimeline.getKeyFrames().clear();
        progressTimeline.getKeyFrames().addAll(new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.opacityProperty(), 0, Interpolator.EASE_IN)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.rotateProperty(), -13, Interpolator.EASE_IN)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.scaleXProperty(), 0.80, Interpolator.EASE_IN)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.scaleYProperty(), 0.80, Interpolator.EASE_IN)),
                                               new KeyFrame(Duration.millis(popupAnim + 41), new EventHandler<ActionEvent>(){
                                                    @Override
                                                    public void handle(ActionEvent event)
                                                    {
                                                        ((Pane)primaryStage.getScene().getRoot()).getChildren().remove(((Pane)primaryStage.getScene().getRoot()).getChildren().size() - 1);
                                                        buttonPane.setDisable(false);
                                                        iconScrollArea.setDisable(false);
                                                        buttonPane.requestFocus();
                                                    }
                                               }));
        // At 195 ms the last root child is removed and the buttons, scroll area and focus are
        // restored.
        progressTimeline.play();

        // Only a project open that yielded entries continues; a null or empty array just closes
        // the overlay.
        if(entries != null && entries.length > 0)
        {
            currentProject = projectPath;
            // Title uses the same four-character trim as saving.
            primaryStage.setTitle("Selrebex - " + currentProject.getName().substring(0, currentProject.getName().length() - 4));

            // An existing list is faded out first and the entries are imported after the clear; an
            // empty list is filled at once, while the overlay is still fading.
            if(!tiles.isEmpty()) // If items available, clear the project before loading
            {
                clearProjectArea(entries);
            }else{ // Items unavailable, load straight away
                beginImport(entries);
            }
        }
    }
    
    /***
     * Finish progress window.
     */
    protected void finishProgress()
    {
        // Used when no entries follow, such as after a save or export.
        finishProgress(null, null);
    }
    
    /**
     * Creates an export dialog to select the export format.
     */
    private void createExportDialog()
    {
        // The format overlay disables the same controls as the progress overlay until it is
        // dismissed.
        buttonPane.setDisable(true);
        iconScrollArea.setDisable(true);
        
        double paneWidth = 256.0;
        double paneHeight = 144.0;
        
        // 256 x 144 panel centered in the scene the same way as the progress overlay.
        Pane rootContainer = new Pane();
        rootContainer.setPrefSize(paneWidth, paneHeight);
        rootContainer.setMaxSize(paneWidth, paneHeight);
        rootContainer.setMinSize(paneWidth, paneHeight);
        rootContainer.setTranslateX((primaryStage.getScene().getWidth() / 2) - (paneWidth / 2));
        rootContainer.setTranslateY((primaryStage.getScene().getHeight() / 2) - (paneHeight / 2));
        
        VBox container = new VBox();
        container.setLayoutX(0);
        container.setLayoutY(0);
        container.setPrefSize(paneWidth, paneHeight);
        container.setMaxSize(paneWidth, paneHeight);
        container.setMinSize(paneWidth, paneHeight);
        container.setAlignment(Pos.CENTER_LEFT);
        container.getStyleClass().add("popup-pane");
        rootContainer.getChildren().add(container);
        
        Label label = new Label("Select output format:");
        label.getStyleClass().add("title-lable");
        container.getChildren().add(label);
        
        // Label text reflects the remembered format when the dialog opens.
        final Label qualityLabel = new Label((lastFormatSelection == ImageExport.FORMAT_JPG ? "Compression:" : "N/A"));
        // Slider spans 0..100 and starts at the remembered quality.
        final Slider slider = new Slider(0, 100, lastQualitySelection);
        final Label sliderLabel = new Label(Integer.toString((int)Math.round(lastQualitySelection)) + "%");
        sliderLabel.setMinWidth(32);
        sliderLabel.setPrefWidth(32);
        sliderLabel.setMaxWidth(32);
        // Quality applies only to JPG, so the slider is locked for the other formats.
        if(lastFormatSelection != ImageExport.FORMAT_JPG)
            slider.setDisable(true);
        
        VBox vbox = new VBox();
        vbox.setSpacing(1);
        vbox.setFillWidth(true);
        VBox.setVgrow(vbox, Priority.ALWAYS);
        vbox.setAlignment(Pos.CENTER_LEFT);
        // Item order PNG, JPG, BMP must match the format constants because the selection is by
        // index.
        final ChoiceBox<String> formats = new ChoiceBox<>();
        formats.getItems().addAll("PNG", "JPG", "BMP");
        // Selecting by index relies on lastFormatSelection being a valid 0..2 index, which the
        // settings loader enforces.
        formats.getSelectionModel().select(lastFormatSelection);
        // Writes lastFormatSelection on every change, so the choice is kept and saved on close
        // even if the dialog is cancelled.
        formats.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>(){
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal)
            {
                switch(newVal)
                {
                    // Each case sets the format, updates the label and enables the slider only for
                    // JPG.
                    case "PNG": lastFormatSelection = ImageExport.FORMAT_PNG;qualityLabel.setText("N/A:"); slider.setDisable(true); break;
                    case "JPG": lastFormatSelection = ImageExport.FORMAT_JPG;qualityLabel.setText("Quality:"); slider.setDisable(false); break;
                    case "BMP": lastFormatSelection = ImageExport.FORMAT_BMP;qualityLabel.setText("N/A:"); slider.setDisable(true); break;
                }
            }
        });
        
        HBox sliderBox = new HBox();
        sliderBox.setSpacing(5);
        sliderBox.setFillHeight(false);
        sliderBox.setAlignment(Pos.TOP_LEFT);
        HBox.setHgrow(slider, Priority.ALWAYS);
        sliderBox.getChildren().add(slider);
        sliderBox.getChildren().add(sliderLabel);

        slider.valueProperty().addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldVal, Number newVal)
            {
                // The label shows the rounded value, for example 72.6 shows "73%", while the
                // unrounded value is stored.
                sliderLabel.setText(Integer.toString((int)Math.round(newVal.doubleValue())) + "%");
                // Stored at once, so the batch export and the settings file see the latest slider
                // value.
                lastQualitySelection = newVal.doubleValue();
            }
        });
        
        VBox.setMargin(formats, new Insets(0, 0, 3, 0));
        vbox.getChildren().add(formats);
        vbox.getChildren().add(qualityLabel);
        vbox.getChildren().add(sliderBox);
        container.getChildren().add(vbox);
        
        HBox buttonBox = new HBox();
        buttonBox.setSpacing(13);
        buttonBox.setAlignment(Pos.BOTTOM_RIGHT);
        buttonBox.setFillHeight(false);
        
        // Okay and Cancel both close the overlay; only Okay goes on to the progress window.
        Button okay = new Button("Okay");
        okay.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event)
            {
                clearExportDialog(false);
            }
        });
        Button cancel = new Button("Cancel");
        cancel.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event)
            {
                clearExportDialog(true);
            }
        });
        // Buttons sit in the bottom-right box, Okay first.
        buttonBox.getChildren().add(okay);
        buttonBox.getChildren().add(cancel);
        container.getChildren().add(buttonBox);
        
        // insert into scene
        ((Pane)primaryStage.getScene().getRoot()).getChildren().add(rootContainer);
        
        // The overlay is added to the root as its last child so clearExportDialog can find it
        // there.
        rootContainer.setOpacity(0);
        // Same pop-in as the progress overlay but with no action frame, since the user decides the
        // next step.
        progressTimeline.getKeyFrames().clear();
        progressTimeline.getKeyFrames().addAll(new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.opacityProperty(), 1, Interpolator.EASE_OUT)),
                                               new KeyFrame(Duration.ZERO, new KeyValue(rootContainer.rotateProperty(), -13)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.rotateProperty(), 0, Interpolator.EASE_OUT)),
                                               new KeyFrame(Duration.ZERO, new KeyValue(rootContainer.scaleXProperty(), 0.80)),
                                               new KeyFrame(Duration.ZERO, new KeyValue(rootContainer.scaleYProperty(), 0.80)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.scaleXProperty(), 1, Interpolator.EASE_OUT)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.scaleYProperty(), 1, Interpolator.EASE_OUT)));
        // Plays the pop-in; the dialog stays until one of its buttons is pressed.
        progressTimeline.play();
    }
    
    /***
     * Clears the export dialog and continues exporting if it should.
     * @param cancel - Whether or not the export should be cancelled.
     */
    private void clearExportDialog(final boolean cancel)
    {
        // Assumes the export overlay is still the last child of the scene root.
        final Pane rootContainer = (Pane)((Pane)primaryStage.getScene().getRoot()).getChildren().get(((Pane)primaryStage.getScene().getRoot()).getChildren().size() - 1);
        progressTimeline.getKeyFrames().clear();
        progressTimeline.getKeyFrames().addAll(new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.opacityProperty(), 0, Interpolator.EASE_IN)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.rotateProperty(), -13, Interpolator.EASE_IN)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.scaleXProperty(), 0.80, Interpolator.EASE_IN)),
                                               new KeyFrame(Duration.millis(popupAnim), new KeyValue(rootContainer.scaleYProperty(), 0.80, Interpolator.EASE_IN)),
                                               new KeyFrame(Duration.millis(popupAnim + 41), new EventHandler<ActionEvent>(){
                                                    @Override
                                                    public void handle(ActionEvent event)
                                                    {
                                                        ((Pane)primaryStage.getScene().getRoot()).getChildren().remove(((Pane)primaryStage.getScene().getRoot()).getChildren().size() - 1);
                                                        // The overlay is removed first, so when the progress
                                                        // window is then added it becomes the new last
                                                        // child.
                                                        if(!cancel)
                                                        {
                                                            // The progress window disables the controls again,
                                                            // so they stay locked from dialog to job.
                                                            createProgressWindow(PROGRESSTYPE_EXPORTBATCH, lastExport);
                                                        }else{
                                                            // On cancel the controls are re-enabled and focus
                                                            // returns to the buttons.
                                                            buttonPane.setDisable(false);
                                                            iconScrollArea.setDisable(false);
                                                            buttonPane.requestFocus();
                                                        }
                                                    }
                                               }));
        progressTimeline.play();
    }
    
    /**
     * Centers a given window relative to the another.
     * @param window - The window to center.
     * @param root - The root <code>Pane</code> of the base window.
     * @param centerStage - The <code>Stage</code> to center the window against.
     */
    protected void centerWindow(final Stage window, final Pane root, final Stage centerStage)
    {
        // Query display resolution
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // Uses the AWT default screen's display mode, so only that screen's bounds are used for
        // clamping.
        int width = gd.getDisplayMode().getWidth();
        int height = gd.getDisplayMode().getHeight();
        
        // Get center coords
        double x = (centerStage.getWidth() / 2) + centerStage.getX() - (root.getPrefWidth() / 2);
        // The window's preferred size is centered on centerStage: a stage at x = 100 with width
        // 800 and a root 300 wide gives x = 400 + 100 - 150 = 350, and y is found the same way.
        double y = (centerStage.getHeight() / 2) + centerStage.getY() - (root.getPrefHeight() / 2);
        
        // Make sure its on the display
        if(x < 0)
            x = 0;
        else if((x + root.getPrefWidth()) > width)
            x = width - root.getPrefWidth();
        // Clamped to the screen: a negative value becomes 0 and an overflow is pulled back to the
        // screen size minus the preferred size; x gets the same treatment just above.
        if(y < 0)
            y = 0;
        else if((y + root.getPrefHeight()) > height)
            y = height - root.getPrefHeight();
        
        // Set position
        window.setX(x);
        // Sets only the position; the stage's size comes from its scene.
        window.setY(y);
    }
    
    /**
     * Displays the error message.
     * @param message The message to display.
     */
    protected void popError(String message)
    {
        // Failures loading the FXML or showing the stage are printed and the error is otherwise
        // dropped.
        try
        {
            // A new stage is built on each call; nothing is reused between messages.
            Stage dialogStage = new Stage(StageStyle.DECORATED);
            // Uses the shared message layout with the fixed title "Error".
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/selrebex/resources/fxml/GuavaMessage.fxml"));
            Pane dialogPane = loader.<Pane>load();
            GuavMessage controller = loader.<GuavMessage>getController();
            controller.prepare(dialogStage, "Error", message);

            // The app theme is applied to the dialog scene.
            Scene scene = new Scene(dialogPane);
            scene.getStylesheets().add(Main.class.getResource("/selrebex/resources/fxml/SelrebexTheme.css").toExternalForm());
            dialogStage.setScene(scene);
            dialogStage.initOwner(primaryStage);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.getIcons().addAll(icons);
            dialogStage.setTitle("Error");
            centerWindow(dialogStage, dialogPane, primaryStage);
            // Positioned before show so it opens centered on the main window.
            dialogStage.show();
            
            // Update window size after showing
            double tmpW = scene.getWidth();
            double tmpH = scene.getHeight();
            double tmpX = dialogStage.getX();
            double tmpY = dialogStage.getY();
            // setResizable(false) is applied after show and may change the scene size; the size
            // and position recorded just before allow the stage to be corrected.
            dialogStage.setResizable(false);
            // If the scene grew, the stage shrinks by the same amount and keeps its position: a
            // scene going from 300 to 310 wide makes the stage 10 px narrower.
            if(tmpW != scene.getWidth())
            {
                dialogStage.setWidth(dialogStage.getWidth() - (scene.getWidth() - tmpW));
                dialogStage.setX(tmpX);
            }
            if(tmpH != scene.getHeight())
            {
                dialogStage.setHeight(dialogStage.getHeight() - (scene.getHeight() - tmpH));
                dialogStage.setY(tmpY);
            }
        }catch(Exception ex){System.out.println("Unable to display error message due to the following error:");System.out.println(ex.getMessage());}
    }
    
    /**
     * Tells if images are still being imported, or a tile's image is still being read.
     * @return boolean
     */
    private boolean imagesLoading()
    {
        // The staggered-import flag is checked first, then each tile's own loaded state.
        if(loading)
            return true;
        // Any single unloaded tile is enough to block save and export.
        for(IconTile tile : tiles)
        {
            if(!tile.isLoaded())
                return true;
        }
        // Also reached with an empty list and no import running.
        return false;
    }
    
    /**
     * Displays a message.
     * @param title The title to display.
     * @param message The message to display.
     */
    protected void popMessage(String title, String message)
    {
        // Same construction as popError, but the caller's title goes to the controller.
        try
        {
            Stage dialogStage = new Stage(StageStyle.DECORATED);
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/selrebex/resources/fxml/GuavaMessage.fxml"));
            Pane dialogPane = loader.<Pane>load();
            GuavMessage controller = loader.<GuavMessage>getController();
            controller.prepare(dialogStage, title, message);

            Scene scene = new Scene(dialogPane);
            scene.getStylesheets().add(Main.class.getResource("/selrebex/resources/fxml/SelrebexTheme.css").toExternalForm());
            dialogStage.setScene(scene);
            dialogStage.initOwner(primaryStage);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.getIcons().addAll(icons);
            // The stage title is always "FYI", whatever title was passed.
            dialogStage.setTitle("FYI");
            centerWindow(dialogStage, dialogPane, primaryStage);
            dialogStage.show();
            
            // Update window size after showing
            double tmpW = scene.getWidth();
            double tmpH = scene.getHeight();
            double tmpX = dialogStage.getX();
            double tmpY = dialogStage.getY();
            // Same post-show size correction as in popError.
            dialogStage.setResizable(false);
            if(tmpW != scene.getWidth())
            {
                dialogStage.setWidth(dialogStage.getWidth() - (scene.getWidth() - tmpW));
                dialogStage.setX(tmpX);
            }
            if(tmpH != scene.getHeight())
            {
                dialogStage.setHeight(dialogStage.getHeight() - (scene.getHeight() - tmpH));
                dialogStage.setY(tmpY);
            }
        }catch(Exception ex){System.out.println("Unable to display message due to the following error:");System.out.println(ex.getMessage());}
    }
    
    /**
     * Displays the overwrite message.
     * @param exportID - The ID of the export to continue on.
     * @param files - The list of Strings to check.
     */
    protected void popOverwrite(int exportID, final List<String> files)
    {
        // Same dialog pattern, using the overwrite layout.
        try
        {
            Stage dialogStage = new Stage(StageStyle.DECORATED);
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/selrebex/resources/fxml/GuavaOverwrite.fxml"));
            Pane dialogPane = loader.<Pane>load();
            GuavOverwrite controller = loader.<GuavOverwrite>getController();
            // Passes the export id and the file-name list straight to the overwrite controller.
            controller.prepare(exportID, dialogStage, files);

            Scene scene = new Scene(dialogPane);
            scene.getStylesheets().add(Main.class.getResource("/selrebex/resources/fxml/SelrebexTheme.css").toExternalForm());
            dialogStage.setScene(scene);
            dialogStage.initOwner(primaryStage);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.getIcons().addAll(icons);
            dialogStage.setTitle("Overwrite");
            centerWindow(dialogStage, dialogPane, primaryStage);
            dialogStage.show();
            
            // Update window size after showing
            double tmpW = scene.getWidth();
            double tmpH = scene.getHeight();
            double tmpX = dialogStage.getX();
            double tmpY = dialogStage.getY();
            dialogStage.setResizable(false);
            if(tmpW != scene.getWidth())
            {
                dialogStage.setWidth(dialogStage.getWidth() - (scene.getWidth() - tmpW));
                dialogStage.setX(tmpX);
            }
            if(tmpH != scene.getHeight())
            {
                dialogStage.setHeight(dialogStage.getHeight() - (scene.getHeight() - tmpH));
                dialogStage.setY(tmpY);
            }
        }catch(Exception ex){System.out.println("Unable to prompt for overwrite due to the following error:");System.out.println(ex.getMessage());}
    }
}
