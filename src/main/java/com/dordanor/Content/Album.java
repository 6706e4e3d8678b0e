/*
 * Keeps an album folder of shots up to date and builds an ordered list of quads from it. Each shot
 * is a JPEG with a `_quads.txt` detection file, and each quad has extracted photo and thumbnail
 * files. The folder also holds a plist `metadata.txt` and a `reorder.txt`. `parseDirectory` lists
 * the folder, orders the quads through `getPhotosForAlbum`, and flags the album when detections or
 * crops are missing, which also deletes stray files. `fixAlbum` repairs a folder:
 * `runDetectionForShots` writes missing detection files, then
 * `checkForMissingAndRedundantExtractedPhotos` removes stray files and
 * `cropMissingExtractedPhotos` recreates missing crops, and it calls itself until detections stop
 * changing. Instances keep the quads, the folder and the metadata dictionary, which accessors read
 * and `resaveMetadata` writes back.
 */
package com.dordanor.Content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.Algo;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.QuadsCNN;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Represents an album, which is a collection of quads and some extra information stored in its metadata. */
public class Album
{
	/**
	 * Sorts dated albums before undated ones, newest date first. Albums with equal dates, and
	 * undated albums among themselves, are ordered by larger numeric id first, because
	 * `compareById` is called with its arguments swapped.
	 */
	public static class AlbumComparator implements Comparator<Album>
	{
		@Override
		public int compare(Album o1, Album o2)
		{
			// A year of zero or less counts as undated; `getInt` gives 0 when there is no metadata
			// or no `Year` key.
			if (o1.fromYear() <= 0 && o2.fromYear() <= 0)
				return compareById(o2, o1);

			if (o1.fromYear() <= 0 && o2.fromYear() > 0)
				return 1;

			if (o1.fromYear() > 0 && o2.fromYear() <= 0)
				return -1;

			// Descending by packed date. Example: 2015/3 with no day packs to 132055808 and
			// 2015/3/12 packs to 132055820, so o2 minus o1 is -12 when o1 is the 12th, and o1
			// sorts first.
			int ret = sortIntForDate(o2.fromYear(), o2.fromMonth(), o2.fromDay()) - sortIntForDate(o1.fromYear(), o1.fromMonth(), o1.fromDay());
			if (ret == 0)
				ret = compareById(o2, o1);

			return ret;
		}

		private int compareById(Album o1, Album o2)
		{
			double a = com.dordanor.Content.Library.getAlbumNumericId(o1.getFile());
			double b = com.dordanor.Content.Library.getAlbumNumericId(o2.getFile());
			// Example: ids 5.2 and 5.7 give signum(-0.5) = -1, where casting the raw difference to
			// int would give 0 and wrongly report them equal.
			return (int)Math.signum(a - b); // comparator wants ints, but we want the difference, truncated to preserve sign
		}
	}

    /**
     * This is the same list object that `getQuads` returns.
     */
    private final List<AnnotatedQuad> mQuads;
    private final File mFile;
    /**
     * Replaced as a whole by `reloadMetadata` and `resaveMetadata`; `setTitle` changes it in
     * place.
     */
    private NSDictionary mDetails;

    /**
     * Set once when the album is built; it is not recomputed after a fix.
     */
    private final boolean mNeedsFixing;

    /**
     * The detection and cropping code in this class reports fractions from 0 to 1 for each stage.
     * It polls `shouldCancel` before and after each detection task, after each crop, and between
     * the passes of `fixAlbum`.
     */
    public static interface ProgressListener
    {
    	public static enum ProgressStage
    	{
    		DETECTION,
    		CROPPING,
    		SAVING
    	}

    	public void onProgress(ProgressStage stage, float progress);

    	public boolean shouldCancel();
    }

    // regular expression pattern of valid quad names
    private static final Pattern PATTERN_QUAD = Pattern.compile( "([Pp]hoto\\d+)_quads.txt$" );

    //used for progress report in fixAlbum
    static int _detectionProgress = 0;

    /**
     * Returns every shot JPEG (not an inner photo or thumbnail) whose sibling detection file does
     * not exist. Paths must be absolute, because each one is turned into a `File`. `fixAlbum` also
     * calls it on its own earlier output to count which detections are still missing.
     */
    static List<String> checkForShotsWithMissingDetections(List<String> filesInDirectory)
    {
        ArrayList<String> shotsWithouthDetection = new ArrayList<String>();

        long time = System.currentTimeMillis();

        for (String filename : filesInDirectory)
        {
            if (!filename.endsWith(".jpg") || filename.contains("inner") || filename.contains("thumb"))
                continue;

            // Example: `/a/photo3.jpg` maps to `/a/photo3_quads.txt`.
            String detectionFilename = filename.replaceAll(".jpg", "_quads.txt");
            
            File df = new File(detectionFilename);

            if (!df.exists())
                shotsWithouthDetection.add(filename);
        }

        Log.d("devlog", String.format("ALBUM TIME checkForShotsWithMissingDetections: %d", System.currentTimeMillis() - time));

        return shotsWithouthDetection;
    }

    /**
     * Runs quad detection on the given shots in a small thread pool and waits until all are done.
     */
    public static void runDetectionForShots(final Context context, List<String> quadsFiles, final boolean negative, final boolean detectJustOne, final ProgressListener progress)
    {
    	// The network is loaded on the calling thread before any task is queued, so the workers
    	// find it ready.
    	QuadsCNN.loadNetworkIfNeeded(context, context.getString(R.string.algo_file_name));

        // Uses at most two worker threads, and one on a single-core device.
        final int nrProcesors = Math.min(2, Runtime.getRuntime().availableProcessors());

    	ExecutorService pool = Executors.newFixedThreadPool(nrProcesors);

    	// A shared counter, reset for each run. Each finished task increments it and reports
    	// counter divided by size; for example, the third of eight shots reports 0.375.
    	_detectionProgress = 0;

        // Read once on the calling thread and captured so that every task uses the same tint
        // level.
        final double autoTintLevel = Application.get().defaultAutoTintLevel();
    	final int size = quadsFiles.size();
        for (int i = 0; i < quadsFiles.size(); i++)
        {
            final File path = new File(quadsFiles.get(i));
            pool.submit(new Runnable()
            {
                @Override
                public void run()
                {
	                // A task that starts after cancellation returns without processing. Tasks that
	                // are already running still finish.
	                if (progress != null && progress.shouldCancel())
	                	return;

	                Algo.ProcessingInfo info = new Algo.ProcessingInfo();
	                Algo.processPhoto(path, info, negative, detectJustOne, autoTintLevel);
					// Logs the `CNNTime` recorded in `info`, divided by 1000.0.
					EventLogger.logEvent("CNN_TIME", info.CNNTime/1000.0);

	                ++_detectionProgress;

	                if (progress != null && !progress.shouldCancel())
	                	progress.onProgress(ProgressListener.ProgressStage.DETECTION, ((float)_detectionProgress)/size);
                }
            });
        }

        // Already-queued tasks still run after `shutdown`. The loop keeps waiting through
        // interrupts, so the method returns only once every task has ended.
        pool.shutdown(); //Disable new tasks from being submitted
        while (!pool.isTerminated())
        {
            try
            {
	            pool.awaitTermination(1, TimeUnit.MINUTES); // Wait a while for existing tasks to terminate
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Brings an album folder up to date: runs detection on shots without detections,
     * crops missing extracted photos and deletes redundant files.
     * 
     * Calls itself again after running detection.
     */
    public static void fixAlbum(Context context, File albumFolder, boolean negative, boolean detectJustOne, ProgressListener progress)
    {
        // If the folder cannot be listed, `listFiles` returns null, the loop throws, the exception
        // is caught, and the method goes on with an empty list.
        List<String> filesInDirectory = new ArrayList<String>();
        try
        {
            for (File f: albumFolder.listFiles())
                filesInDirectory.add(f.getAbsolutePath());
        }
        catch (Exception e)
        {
        }

        // Detection runs before cropping because quads are read from the `_quads.txt` files that
        // detection writes.
        List<String> detectionsMissing = checkForShotsWithMissingDetections(filesInDirectory);

        if (detectionsMissing.size() > 0)
        {
            runDetectionForShots(context, detectionsMissing, negative, detectJustOne, progress);

            if (progress != null && progress.shouldCancel())
            	return;

            // Stops when detection wrote none of these shots' detection files, so the pass cannot
            // repeat forever.
            if (checkForShotsWithMissingDetections(detectionsMissing).size() == detectionsMissing.size())
            	return;

            // The recursive call lists the folder again, so it sees the new detection files and
            // goes on to the cropping pass.
            fixAlbum(context, albumFolder, negative, detectJustOne, progress); //call self again

            // Returning here keeps this call from cropping with the listing taken before detection
            // ran.
            return;
        }

        if (progress != null && progress.shouldCancel())
        	return;

        //------------

        List<AnnotatedQuad> allQuads = Album.getPhotosForAlbum(filesInDirectory);

        // Also deletes the files that no shot or quad claims; the quads returned are the ones
        // whose crops must be made.
        List<AnnotatedQuad> cropMissing = checkForMissingAndRedundantExtractedPhotos(filesInDirectory, allQuads);
        // Passes `detectJustOne` as the `autoColor` argument.
        cropMissingExtractedPhotos(cropMissing, negative, detectJustOne, progress);

        //------

        //check again for shots that still have no detection

        filesInDirectory.clear();
        // The folder is listed again because cropping wrote new files since the first listing.
        try
        {
            for (File f: albumFolder.listFiles())
                filesInDirectory.add(f.getAbsolutePath());
        }
        catch (Exception e)
        {
        }
        
        detectionsMissing = checkForShotsWithMissingDetections(filesInDirectory);

        if (detectionsMissing.size() > 0)
        {
            // There is no cancel check between this detection run and the recursive call.
            runDetectionForShots(context, detectionsMissing, negative, detectJustOne, progress);

            fixAlbum(context, albumFolder, negative, detectJustOne, progress); //call self again

            return;
        }
    }

    /**
     * Deletes files in the album folder that belong to no shot or quad, and returns the quads whose extracted photos are missing.
     * @param filenames
     */
    public static List<AnnotatedQuad> checkForMissingAndRedundantExtractedPhotos(List<String> filenames, List<AnnotatedQuad> allQuads)
    {
    	// Every file is first treated as possibly redundant. The files that belong to a shot or to
    	// a quad are then taken out of that set, and whatever remains is deleted.
    	long time = System.currentTimeMillis();

        List<AnnotatedQuad> missing = new ArrayList<AnnotatedQuad>();

        // The shots are left unsorted because only membership matters here.
        List<String> shots = Album.getShotsForAlbum(filenames, false);

        Set<String> redundantFiles = new HashSet<String>();

        for (String f : filenames)
        {
            // Deletion candidates are any path that is not the metadata or reorder file, not a
            // shot JPEG, not an `.uploaded`, `.deleted`, `.tmp` or `.m4a` file, and not a
            // soundtrack. This means inner-photo JPEGs and text files are candidates until a shot
            // or quad claims them.
            if (!f.endsWith("metadata.txt") && 
            	!f.endsWith("reorder.txt") &&
            	(!(f.endsWith(".jpg")) || f.contains("inner")) &&
            	!f.endsWith(".uploaded") && 
            	!f.endsWith(".deleted") &&
            	!f.endsWith(".tmp") &&
            	!f.endsWith(".m4a") &&
            	!f.contains("soundtrack"))
            {
                redundantFiles.add(f);
            }
        }
        
        for (String shot : shots)
        {
            redundantFiles.remove(shot);
            redundantFiles.remove(shot.replaceAll(".jpg", "_thumb.jpg"));

        	// Keeps each shot's thumbnail and its detection, `_GT` and potential-quad files.
        	redundantFiles.remove(shot.replaceAll(".jpg", "_quads.txt"));
        	redundantFiles.remove(shot.replaceAll(".jpg", "_GT.txt"));
        	redundantFiles.remove(shot.replaceAll(".jpg", "_potential_quads.txt"));
        }
    
        for (AnnotatedQuad quad : allQuads)
        {
        	// `filenames` must hold absolute paths for this lookup to match
        	// `getShotFile().getAbsolutePath()`.
        	boolean missingShot = !filenames.contains(quad.getShotFile().getAbsolutePath());
            // Example: a shot that is not stored locally but whose quad thumbnail exists is not
            // reported as missing.
            if (missingShot)
            {
                // without the shot only the thumbnail is required
                if (!filenames.contains(quad.getExtractedThumbFile()))
                    missing.add(quad);
            }
            else if (!filenames.contains(quad.getExtractedFile()) ||
            	 !filenames.contains(quad.getExtractedThumbFile()))
            {
                missing.add(quad);
            }

            // Every path that `Application.getQuadFileList` returns for the quad's extracted file
            // is kept.
            List<String> files = Application.get().getQuadFileList(quad.getExtractedFile());

            redundantFiles.removeAll(files);
        }

        //delete redundant files

        for (String f : redundantFiles)
        {
            // Runs even when called from `parseDirectory`, so parsing an album can delete files.
            File dfile = new File(f);
            FileUtils.deleteFile(dfile, true);
        }

        Log.d("devlog", String.format("ALBUM TIME delete redudandant files: %d", System.currentTimeMillis() - time));

        return missing;
    }
   
    /**
     * Downloads the shots that are not stored locally, waits for them, then crops each quad. A
     * decoded shot is reused for consecutive quads of the same shot.
     */
    public static void cropMissingExtractedPhotos(List<AnnotatedQuad> quads, boolean negative, boolean autoColor, final ProgressListener progress)
    {
    	//download shots that are not available locally

    	final ArrayList<String> shotsToDownload = new ArrayList<String>();
    	for (int i = 0; i < quads.size(); ++i)
    	{
    		String shot = quads.get(i).getShotFile().getAbsolutePath();
    		if (!(new File(shot).exists()))
    		{
    			// A shot is requested only once, however many quads come from it.
    			if (!shotsToDownload.contains(shot))
    			{
    				shotsToDownload.add(shot);

    	        	CloudUploader.getInstance().downloadFile(shot, null, false, new CloudUploader.FileDownloadCallback()
    	            {
            			@Override
            			public void afterDownload(String f, boolean success)
                        {
                            // The callback may run on another thread, so removal is synchronized
                            // on the list that the wait loop checks.
                            synchronized (shotsToDownload)
                            {
                                shotsToDownload.remove(f);
                            }
                        }
    	        	});
    			}
    		}
    	}
    	
    	long startTime = SystemClock.uptimeMillis();

    	// wait for downloads to finish before cropping
        while (shotsToDownload.size() > 0)
        {
            try
            {
                // The loop ends when the list is empty. Callbacks remove their path whether or not
                // the download succeeded, so cropping begins either way. A quad whose shot is
                // still absent is skipped below.
                Thread.currentThread().wait(100);
            }
            catch (Exception e)
            {

            }
        }  

        // Together with `shotBitmap` and `orientation`, this lets consecutive quads of one shot
        // share a single decode.
        String currentShotFile = ""; //cache of the last decoded shot
        Bitmap shotBitmap = null;
        int orientation = 0;

        for (int i = 0 ; i < quads.size() ; ++i)
        {
            AnnotatedQuad quad = quads.get(i);
            
            String shotFile = quad.getShotFile().getAbsolutePath();
            if (shotBitmap != null && shotFile.equals(currentShotFile))
            	shotFile = currentShotFile; //use cached
            else
            {
        		// The previous shot's bitmap is recycled before the next decode, so only one shot
        		// bitmap is held at a time.
        		if (shotBitmap != null)
        		{
        		    shotBitmap.recycle();
        		    Application.gc();
        		}

        		// A shot that is still absent after the downloads is skipped, and its quad gets no
        		// progress report.
        		if (!(new File(shotFile)).exists())
        			continue;

        		shotBitmap = TurboJpeg.decodeFile(shotFile);

        		// Reset to 0 first, so a missing or unparsable EXIF orientation (for example
        		// `parseInt` of null) leaves 0.
        		orientation = 0;
                try
                {
                    orientation = Integer.parseInt((new ExifInterface(shotFile)).getAttribute(ExifInterface.TAG_ORIENTATION));
                }
                catch (Exception e)
                {
                }
            }

            if (shotBitmap != null)
            {
                try
                {
                    // The crop combines the shot's EXIF orientation with the quad's own rotation
                    // and its color adjuster.
                    quad.cropAndSaveAllSizes(shotBitmap, orientation, quad.getColorAdjuster(), quad.getIntRotation(), quad.getExtractedThumbFile(), false, negative);
                }
                catch (Exception e)
                {
                    //not crashing if crop or save failed
                    Log.e("devlog", String.format("error cropping: %s", e.toString()));
                }
            }

        	if (progress != null) 
            {
	        	// Counts quads handled so far; the second of four reports 0.5. Cancellation takes
	        	// effect after the current quad.
	        	progress.onProgress(ProgressListener.ProgressStage.CROPPING, (i+1.0f)/quads.size());
	        	if (progress.shouldCancel())
	        		break;
        	}

        	// Records the path for the cache check on the next quad.
        	currentShotFile = shotFile;
        }

        // Frees the last decoded shot once the loop ends, including after a cancel.
        if (shotBitmap != null)
        {
    		shotBitmap.recycle();
            Application.gc();
        }

    	Log.v("devlog", String.format("cropMissingExtractedPhotos took %.2f.", (SystemClock.uptimeMillis() - startTime)/1000.0f));
    } 

    /** Load quads for a given album, and sort them.
     * This function doesn't crop any images.
     */
    public static List<AnnotatedQuad> getPhotosForAlbum(List<String> filenames)
    {
    	//Sort out quads and work from there

        List<String> shots = Album.getShotsForAlbum(filenames, true);

        // Quads listed in `reorder.txt` come first, in that order. The others are placed by the
        // loop further down.
        List<AnnotatedQuad> quads = new ArrayList<AnnotatedQuad>(); //this is the returned and ordered 

        List<AnnotatedQuad> unmatchedQuads = new ArrayList<AnnotatedQuad>();

        NSArray reorder = null;

        try
        {
        	if (filenames.size() > 0)
        	{
        		File rfile = null;

            	// `reorder.txt` is looked up next to the first file, so every filename must be in
            	// the same folder.
            	rfile = new File(new File(filenames.get(0)).getParentFile(), "reorder.txt");

        		if (rfile.exists())
        			reorder = (NSArray)PropertyListParser.parse(rfile);
        	}
        }
        catch (Exception e)
        {
        }

        for (int i = 0; i < shots.size(); ++i)
        {
            String detectionFilename = shots.get(i).replaceAll(".jpg", "_quads.txt");
            
            try
            {
                // Appends this shot's quads in order. A failure for one shot is logged and the
                // remaining shots still load.
                AnnotatedQuad.quadsFromFile(new File(detectionFilename), unmatchedQuads, null);
            }
            catch (Exception e)
            {
            	Log.d("devlog", e.toString());
            }
        }

        //reorder based on reorder.txt

        if (reorder != null)
        {
	        for (int i = 0; i < reorder.count(); ++i)
	        {
	        	try
	        	{
		        	// Each entry has the form shot_index; for example, `photo3_1` selects inner
		        	// photo 1 of `photo3.jpg`. Entries with any other number of underscores are
		        	// skipped.
		        	String orderId = reorder.objectAtIndex(i).toString();

		        	String[] parts = orderId.split("_");
		            if (parts.length != 2) 
		            	continue;

		            File shot = new File(new File(filenames.get(0)).getParentFile(), parts[0] + ".jpg");
		            int innerIndex = Integer.parseInt(parts[1]);

					for (int j = 0; j < unmatchedQuads.size(); ++j)
					{
						AnnotatedQuad q = unmatchedQuads.get(j);

						// `File.compareTo` compares pathnames, so the shot path built from the
						// folder must match the quad's shot path exactly.
						if (q.getShotFile().compareTo(shot) == 0 && q.getInnerPhotoIndex() == innerIndex)
						{
							quads.add(q);
							// Removing the match means a repeated entry cannot place the same quad
							// twice.
							unmatchedQuads.remove(j);
							break;
						}
					}       		
	        	}
	        	catch (Exception e)
	        	{
	        	}
	        }
        }

        //insert remaining quads before the first quad from the same shot, or append them at the end

        for (; unmatchedQuads.size() > 0 ;)
        {
        	// Each remaining quad goes before the first placed quad from its shot, or at the end.
        	// Example with no reorder file: A0, A1 and B0 end up as [A1, A0, B0], because A1 is
        	// inserted before the A0 already placed.
        	AnnotatedQuad q = unmatchedQuads.get(0);
        	unmatchedQuads.remove(0);

        	String parentPath = q.getShotFile().getAbsolutePath();

        	for (int i = 0; i < quads.size(); ++i)
        	{
        		String currentPath = quads.get(i).getShotFile().getAbsolutePath();
 
        		if (parentPath.compareTo(currentPath) != 0)
        			continue;

        		quads.add(i, q);
        		q = null;

        		break;
        	}

			// `q` is null when it was already inserted above.
			if (q != null)
				quads.add(q);
        }

        return quads;
    }

    /**
     * Returns the files named like `photoN_quads.txt` (capital P allowed) whose `photoN.jpg`
     * exists. Returns null for a null or unlistable directory. `matches()` requires the whole name
     * to fit the pattern.
     */
    static File[] listQuadFiles(File directory)
    {
        if (directory == null) 
            return null;

        return directory.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                Matcher matcher = PATTERN_QUAD.matcher(pathname.getName());
                if (matcher.matches())
                {
                    String photoname = matcher.group(1) + ".jpg";
                    File photo = new File(pathname.getParent(), photoname);
                    return photo.exists();
                }
                return false;
            }
        });
    }


    /**
     * Guesses the list of shot files from a list of file names.
     * @param filenames
     * @param reorder whether to sort the shots by photo id
     * @return A list of shot files.
     */
    public static List<String>getShotsForAlbum(List<String> filenames, boolean reorder)
    {
        // Shots come both from detection files (except potential ones) and from non-inner JPEGs. A
        // thumbnail maps to its shot, so a listed shot need not exist on disk. The set removes
        // duplicates while the list keeps first-seen order.
        List<String> shots = new ArrayList<String>();
        
        Set<String> shotsSet = new HashSet<String>();

        for (String path : filenames)
        {
            // `contains` rather than `endsWith`, so any path with `_quads.txt` anywhere in it
            // counts.
            if (path.contains("_quads.txt") && !path.contains("potential"))
            {
                String detectionShotFileName = path.replaceAll("_quads.txt", ".jpg");
                if (!shotsSet.contains(detectionShotFileName))
                {
                    shots.add(detectionShotFileName);
                    shotsSet.add(detectionShotFileName);
                }
            }

            if (path.endsWith(".jpg") && !path.contains("inner"))
            {
            	String p = path.replaceAll("_thumb", ""); //map a shot thumbnail to its shot

                if (!shotsSet.contains(p))
                {
                    shots.add(p);
                    shotsSet.add(p);
                }
            }
        }

        if (reorder)
        {
	        long time = System.currentTimeMillis();

	        //get creation time ids

	        String[] sortableShots = new String[shots.size()];

	        for (int i = 0; i < shots.size(); ++i)
	        {
	        	String shotFile = shots.get(i);
	        	// The key is the photo id padded to 20 characters followed by the path. For
	        	// example, id 1234 gives sixteen zeros, then 1234, then the path. String order
	        	// then follows the id, and the path breaks ties.
	        	sortableShots[i] = String.format("%020.0f%s", Library.getPhotoId(shotFile), shotFile); //sort by name in case of repeated time stamps
	        }

	        //sort by name
	        Arrays.sort(sortableShots);

	        // Drops the 20-character prefix to recover the path.
	        for (int i = 0; i < shots.size(); ++i)
	        	shots.set(i, sortableShots[i].substring(20));

	        Log.d("devlog", String.format("ALBUM TIME sort shots: %d", System.currentTimeMillis() - time));
        }

        return shots;
    }

    /** Builds an album from the files in the given folder and checks whether it needs fixing. */
    public static Album parseDirectory(File albumFolder)
    {
        // An unlistable folder gives an empty list and an album with no quads.
        List<String> filesInDirectory = new ArrayList<String>();

        long time = System.currentTimeMillis();

        File[] files = albumFolder.listFiles();

        // Each log reports time elapsed since the start, not the time for that step.
        Log.d("devlog", String.format("ALBUM TIME listFiles: %d", System.currentTimeMillis() - time));

        if (files != null)
        {
            for (File f : files)
                filesInDirectory.add(f.getAbsolutePath());
        }

        List<AnnotatedQuad> quads = getPhotosForAlbum(filesInDirectory);

        Log.d("devlog", String.format("ALBUM TIME getPhotosForAlbum: %d", System.currentTimeMillis() - time));

        boolean needsFixing = checkForShotsWithMissingDetections(filesInDirectory).size() > 0;

        Log.d("devlog", String.format("ALBUM TIME checkForShotsWithMissingDetections: %d", System.currentTimeMillis() - time));

        // Besides its result, this call deletes redundant files in the folder.
        if (checkForMissingAndRedundantExtractedPhotos(filesInDirectory, quads).size() > 0)
            needsFixing = true;

        Log.d("devlog", String.format("ALBUM TIME parse album: %d needfix:%d", System.currentTimeMillis() - time, needsFixing ? 1 : 0));

        return new Album(quads, albumFolder, needsFixing);
    }

    /**
     * Returns 0 for a null dictionary or a missing key; otherwise the value is cast to `NSNumber`.
     */
    static private int getInt(NSDictionary dict, String key)
    {
        if (dict == null) return 0;
        return dict.containsKey(key) ? ((NSNumber)dict.get(key)).intValue() : 0;
    }

    public Album(List<AnnotatedQuad> quads, File file, boolean needsFixing)
    {
        // Keeps the caller's list itself, then loads `metadata.txt` from the folder.
        mQuads = quads;
        mFile = file;
        mNeedsFixing = needsFixing;

        reloadMetadata();
    }

    /** @return the quads in this album.  NOTE: This function returns the actual list, not a copy, so should not modify this list. */
    public List<AnnotatedQuad> getQuads()
    { return mQuads; }

    /** @return the directory containing this album */
    public File getFile()
    { return mFile; }

    /**
     * Returns bare file names, not paths, of inner-photo thumbnails. Returns an empty list if the
     * folder cannot be listed, and null if anything throws.
     */
    public static ArrayList<String> listThumbnails(File albumFolder)
    {
    	try
    	{
            String[] filenames = albumFolder.list();
            if (filenames == null)
            {
            	filenames = new String[0];
            }

            ArrayList<String> extractedThumbnails = new ArrayList<String>(); //these are inner photo thumbnails

            for (String filename : filenames)
            {
                if (filename.endsWith("_thumb.jpg") && filename.contains("inner"))
                	extractedThumbnails.add(filename);
            }
            
            return extractedThumbnails;
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    }

    /**
     * find a photo to be the album cover photo
     * @param albumFolder
     * @return
     */
    public static String findCoverPhoto(File albumFolder, NSDictionary details, ArrayList<String> thumbnails)
    {
    	// `CoverPhoto` holds shot_index, such as `photo2_0`. The cover is that quad's extracted
    	// file, returned if either it or its thumbnail exists. Any failure (a missing file, a bad
    	// index or a parse error) falls through to the thumbnail scan.
    	if (details != null)
    	{
	        NSString coverPhotoId = (NSString)details.get("CoverPhoto");
	        if (coverPhotoId != null)
	        {
	        	try
	        	{
		            String[] parts = coverPhotoId.toString().split("_");

		            ArrayList<AnnotatedQuad> quads = new ArrayList<AnnotatedQuad>();
		            if (AnnotatedQuad.quadsFromFile(new File(albumFolder, parts[0] + "_quads.txt"), quads, null))
		            {
		            	String extracted = quads.get(Integer.parseInt(parts[1])).getExtractedFile();

		            	String extractedThumb  = quads.get(Integer.parseInt(parts[1])).getExtractedThumbFile();

	            		if (FileUtils.pathExists(extracted) ||
	            			FileUtils.pathExists(extractedThumb))
	            		{
	            			return extracted;
	            		}
		            }
	        	}
	        	catch (Exception e)
	        	{
	        	}
	        }
    	}

    	//return the widest of the first existing thumbnails

        int maxScan = 5;
        // Starts at 0 so the first readable thumbnail always beats it; the result stays `""` when
        // none qualifies.
        float bestRatio = 0; //wide is better
    	String bestRatioFilename = "";

    	BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image dimensions, without decoding pixels.
        options.inJustDecodeBounds = true;

        // The names are resolved against `albumFolder`, so they must be relative to it.
        for (int i = 0; i < thumbnails.size() && maxScan > 0; ++i)
        {
        	String filename = thumbnails.get(i);

        	//only inner photo thumbnails

        	if (!filename.endsWith("_thumb.jpg") || !filename.contains("_inner_"))
        		continue;

        	File ef = new File(albumFolder, filename);

        	if (ef.exists())
        	{
    	        BitmapFactory.decodeFile(ef.getAbsolutePath(), options);

    	        // Example: 400x300 (1.33) beats 300x400 (0.75). Because the test is strict, a tie
    	        // keeps the earlier thumbnail.
    	        if ((float) options.outWidth/options.outHeight > bestRatio)
    	        {
    	        	bestRatio = (float) options.outWidth/options.outHeight;
    	        	bestRatioFilename = ef.getAbsolutePath();
    	        }

    	        // Only thumbnails that exist count toward the limit of five.
    	        maxScan--;
        	}
    	}

    	return bestRatioFilename;
    }

    /** @return a photo file in the album to use as the cover photo.
     * The photo might be an inner photo.
     */
    public File findCoverPhoto()
    {
    	// Offers the thumbnails of the first five quads to the static search, each made relative
    	// by removing the folder path. Example: `<folder>/x_inner_0_thumb.jpg` becomes
    	// `/x_inner_0_thumb.jpg`, which `new File(mFile, …)` resolves back inside the folder.
    	int max = 5;

    	int quadsIndex = 0;

    	ArrayList<String> extractedThumbnails = new ArrayList<>();

    	while (max > 0 && quadsIndex < mQuads.size())
    	{
    		try
    		{
    			extractedThumbnails.add(mQuads.get(quadsIndex).getExtractedThumbFile().replace(mFile.getAbsolutePath(), ""));//turn full path to relative path
    		}
    		catch (Exception e)
    		{
    			// If a quad throws, the scan stops and keeps the thumbnails collected so far.
    			break;
    		}

    		quadsIndex++;
    		max--;
    	}

    	// An empty result from the static search becomes `new File("")`.
    	return new File(findCoverPhoto(mFile, mDetails, extractedThumbnails));
    }

	public boolean getNeedsFixing() 
	{
		return mNeedsFixing;
	}

    /**
     * True only when `AudioLength` is a number greater than 0. A value of another type is caught
     * and gives false. `details` must not be null.
     */
    public static boolean hasAudio(NSDictionary details)
    {
        if (!details.containsKey("AudioLength"))
        	return false;

        try
        {
	        int length = ((NSNumber)details.get("AudioLength")).intValue();
	        if (length > 0)
	            return true;
        }
        catch (Exception e)
        {
        }
         
        return false;
    }

    public boolean hasAudio()
    {
        return hasAudio(mDetails);
    }

    /**
     * True only when `Title` is a non-empty string; `details` must not be null.
     */
    public static boolean hasTitle(NSDictionary details)
    {
    	if (!details.containsKey("Title"))
    		return false;

    	String title = (String)details.get("Title").toJavaObject();

    	if (title.length() > 0)
    		return true;

        return false;
    }

    /**
     * Writes atomically through `FileUtils` and ignores failures.
     */
    public static void saveMetadata(String folderPath, NSDictionary details)
    {
    	try
    	{
    		FileUtils.atomicWritePlist(details, new File(folderPath, "metadata.txt"));
    	}
    	catch (Exception e)
    	{
            //not crashing if saving metadata failed
    	}
    }

    /**
     * Falls back to an empty dictionary when the file is missing or parsing throws.
     */
    public static NSDictionary loadMetadata(String folderPath)
    {
        NSDictionary details = new NSDictionary();

        try
        {
            details = (NSDictionary) PropertyListParser.parse(new File(folderPath, "metadata.txt"));
        }
        catch (Exception e)
        {
        }

        return details;
    }

    public static String getTitle(NSDictionary details)
    {
    	if (hasTitle(details))
    		return (String)details.get("Title").toJavaObject();

        // With no non-empty title, a localized placeholder is returned.
        return StringsLocalizer.localize("Untitled album");
    }

    public String getTitle()
    {
    	return getTitle(mDetails);
    }

    /**
     * Changes only the dictionary in memory; `resaveMetadata` writes it. A null or empty title
     * removes the key, so `hasTitle` becomes false.
     */
    public void setTitle(String title)
    {
    	if (title == null || title.length() == 0)
    		mDetails.remove("Title");
    	else
    		mDetails.put("Title", title);
    }

    public boolean hasTitle()
    {
    	if (!mDetails.containsKey("Title"))
    		return false;

    	String title = (String)mDetails.get("Title").toJavaObject();

    	if (title.length() > 0)
    		return true;

        return false;
    }

    public File metadataFile()
    {
    	return new File(getFile(), "metadata.txt");
    }

    /**
     * The album id is the folder name.
     */
    public String getId()
    {
        return getFile().getName();
    }

    /**
     * Collects the `name` of each dictionary in the `Friends` array. If an entry has the wrong
     * shape, collection stops and the names read so far are returned.
     */
    public static List<String> getFriends(NSDictionary details)
    {
        List<String> friends = new ArrayList<String>();

        try
        {
            if (details.containsKey("Friends"))
            {
                NSArray dbfriends = (NSArray)details.get("Friends");
                for (int i = 0; i < dbfriends.count(); ++i)
                {
                    NSDictionary friend = (NSDictionary)dbfriends.objectAtIndex(i);
                    String name = (String)friend.get("name").toJavaObject();
                    friends.add(name);
                }
            }
        }
        catch (Exception e)
        {
        }

        return friends;
    }

    /**
     * Discards any unsaved changes to `mDetails`.
     */
    public void reloadMetadata()
    {
    	mDetails = loadMetadata(getFile().getAbsolutePath());
    }

    /**
     * A null or empty dictionary deletes `metadata.txt` instead of writing it. The result is the
     * success flag from `FileUtils`.
     */
    public boolean resaveMetadata(NSDictionary details)
    {
    	mDetails = details;

    	if (mDetails == null || mDetails.size() <= 0)
    	{
            return FileUtils.deleteFile(metadataFile(), true);
    	}

    	return FileUtils.atomicWritePlist(mDetails, metadataFile());
    }

    public boolean resaveMetadata()
    {
    	return resaveMetadata(mDetails);
    }

    public NSDictionary metadata() { return mDetails; }

    /**
     * A missing date part reads as 0, which `AlbumComparator` treats as undated.
     */
    public int fromYear()
    { return getInt(mDetails, "Year"); }

    public int fromMonth()
    { return getInt(mDetails, "Month"); }

    public int fromDay()
    { return getInt(mDetails, "Day"); }

    /** Saves the order of the given quads to reorder.txt in the album folder. */
    public boolean saveReorder(List<AnnotatedQuad> quads)
    {
    	// Returns false for a null list or a failed write. The ids are stored in the shot_index
    	// form that `getPhotosForAlbum` parses.
    	if (quads == null)
    		return false;

        // The leading slash is harmless: the child still resolves to `reorder.txt` inside the
        // album folder.
        File file = new File(mFile.getAbsolutePath(), "/reorder.txt");

        int size = quads.size();
        NSArray ids = new NSArray(size);

        for (int i = 0 ; i < size ; ++i)
        {
            NSString id = new NSString(quads.get(i).getReorderId());
            ids.setValue(i, id);
        }

        // The XML is serialized in memory first, so the atomic write receives the whole file at
        // once.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try
        {
            PropertyListParser.saveAsXML(ids, b);

            return FileUtils.atomicWriteFile(b.toByteArray(),file);
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                b.close();
            }
            catch (Exception e)
            {
            }     
        }
    }

    /**
     * Packs a date into an int that grows with the date. Used for sorting albums.
     * 
     * @param year
     * @param month
     * @param day
     * @return intValue
     */
    public static int sortIntForDate(int year, int month, int day)
    {
    	// Year occupies bits 16 and up, month bits 8–15 and day bits 0–7; a part that is zero or
    	// negative stays 0. Example: 2015/3/12 gives (2015<<16)|(3<<8)|12 = 132055820. The order
    	// holds while month and day are below 256.
    	int ret = 0;

    	if (year > 0)
    		ret |= year <<16;

    	if (month > 0)
    		ret |= month <<8;

    	if (day > 0)
    		ret |= day;

    	return ret;
    }
}
