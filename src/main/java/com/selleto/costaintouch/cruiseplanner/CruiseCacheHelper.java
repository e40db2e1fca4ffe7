/*
 * Lays out the cruise cache on disk under a cruises folder in the app's external cache directory,
 * with one subfolder per booking number. It creates, resets, lists and removes these folders and
 * returns CruiseCache objects bound to them.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.content.Context;
import android.util.Log;

import com.selleto.costaintouch.CostaApp;
import com.selleto.gtap.utils.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CruiseCacheHelper {
    private static String TAG = "CruiseCacheHelper";
    private static String CRUISES_FOLDER = "cruises";
    private Context ctx;

    public CruiseCacheHelper(Context aCtx) {
        ctx = aCtx;
    }

    public File getCruisesFolder() {
        return new File(ctx.getExternalCacheDir(), CRUISES_FOLDER);
    }

    public File getCruiseFolder(String bookingNumber) {
        return new File(getCruisesFolder(), bookingNumber);
    }

    /**
     * Always deletes first, so existing files are lost and the booking leaves the app's cruise
     * list before an empty folder is made; mkdirs also creates the cruises parent if needed.
     */
    public File createOrResetCruiseFolder(String bookingNumber) {
        removeCruise(bookingNumber);
        Log.d(TAG, "Creating cruise cache for " + bookingNumber);
        File cruiseFolder = getCruiseFolder(bookingNumber);
        cruiseFolder.mkdirs();
        return cruiseFolder;
    }

    public void removeCruise(String bookingNumber) {
    	((CostaApp)ctx).removeCruiseFromList(bookingNumber);
    	Log.d(TAG, "Removing cruise cache for " + bookingNumber);
        File cruiseFolder = getCruiseFolder(bookingNumber);
        if (cruiseFolder.exists()) {
            Log.d(TAG, "Cruise cache exist for " + bookingNumber);
            IOUtils.deleteRecursive(cruiseFolder);
        }
        
    }

    public List<String> getCachedCruises() {
        Log.d(TAG, "Reading cached cruises");
        List<String> cruises = new ArrayList<String>();
        
        try {
        	
            // listFiles gives null when the cruises folder does not exist yet; that case and an
            // empty folder both return an empty list. Only subfolder names are collected, one per
            // booking number.
            File[] files = getCruisesFolder().listFiles();
            if(files != null && files.length > 0){
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        cruises.add(files[i].getName());
                    }
                }                
            }else{
            	Log.d(TAG, "No cached cruises");
            }
        }catch(Exception e) {
        	Log.e(TAG, "Error reading cached cruises");
        }
        
        return cruises;
    }

    public CruiseCache getCruiseCache(String bookingNumber) {
        // Returns a new CruiseCache on each call; it holds only the context, this helper and the
        // booking number.
        return new CruiseCache(ctx, this, bookingNumber);
    }
}
