/*
 * Gives one booking's cache folder a typed read and write interface. Each CruiseDataFile maps to a
 * fixed JSON file name inside the folder that CruiseCacheHelper assigns to the booking number.
 * Event detail pages are stored as idEvent_hash.html files in a details subfolder. A session
 * counts as valid when the login file has content, and the cache counts as expired based on the
 * age of the cruise file.
 */
package com.selleto.costaintouch.cruiseplanner;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.selleto.gtap.utils.IOUtils;

import java.io.File;

public class CruiseCache {

	private String bookingNumber;
	private CruiseCacheHelper helper;
	private Context ctx;
	private static final String TAG="CruiseCache";
	
	/**
	 * Available cacheable files for a cruise
	 */
	public enum CruiseDataFile {
		INFO("info.json"),
        LOGIN("login.json"),
        CRUISE("cruise.json"),
        DISPATCHER("dispatcher.json"),
        PLANNER("planner.json"),
        PLANNER_STATS("plannerStats.json"),
        COOKIES("cookies.json");

        private String fileName;

        private CruiseDataFile(String fName) {
        	this.fileName = fName;
		}

        public String getFileName() {
        	return this.fileName;
        }
	}
    
	public CruiseCache(Context context, CruiseCacheHelper helperCache, String bookingNumber) {
		this.bookingNumber = bookingNumber;
		this.helper = helperCache;		
		ctx=context;
	}

	public Context getContext() {
		return ctx;
	}
	
	public String getBookingNumber() {
		return bookingNumber;
	}

	/**
	 * Expired once the cruise file is a day or more old; a missing file reports lastModified 0, so
	 * it counts as expired too.
	 */
	public boolean isExpired() {	
		File cruiseFile = getCruiseFile(CruiseDataFile.CRUISE.getFileName());
		return (System.currentTimeMillis() - cruiseFile.lastModified() >= DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * The session ends by writing an empty login file, which isValidSession then reports as
	 * invalid.
	 */
	public void InvalidateSession() {
		File cruiseFile = getCruiseFile(CruiseDataFile.CRUISE.getFileName());
		if(cruiseFile!=null)
			setData("", CruiseDataFile.LOGIN);		
	}
	
	public boolean isValidSession() {
		String login=getData(CruiseDataFile.LOGIN);
		// A null read and an empty file both count as no session.
		return login!=null && login.length()>0;
	}

	public void createOrResetFolder(){
		this.helper.createOrResetCruiseFolder(getBookingNumber());
	}
	
	public String getData(CruiseDataFile key) {
		return IOUtils.readFromExternalFile(ctx,getCruiseFilePath(key.getFileName()));
	}

	
	public boolean setData(String data, CruiseDataFile dataFile) {
		return IOUtils.stringToFile(data, getCruiseFile(dataFile.getFileName()));
	}	
	public boolean setPageDetail(String pageDetail, String idEvent, String hash) {
		// Joins idEvent and hash with an underscore, e.g. idEvent 42 and hash ab give
		// details/42_ab.html, the form the lookup methods below expect.
		return IOUtils.stringToFile(pageDetail, new File(getDetailsCruiseFolder(),idEvent+"_"+hash+".html"));
	}	
	private String getCruiseFilePath(String fileName) {
		return getCruiseFile(fileName).getAbsolutePath();
	}
	private File getCruiseFile(String fileName) {
		return new File(this.helper.getCruiseFolder(bookingNumber), fileName);
	}

	public boolean isActivityDetailValid(String idEvent, String hash) {
		String[] list = getDetailPageList();
		if(list!=null){
			for(String f:list){
				if(f.startsWith(idEvent+"_")){
					// Strips the idEvent_ prefix so only the hash and extension are compared; for
					// 42_ab.html and idEvent 42 this leaves ab.html.
					String sPart=f.substring(idEvent.length()+1);
					
					if(sPart.equals(hash+".html")){
						Log.v(TAG, "idEvent="+idEvent+" isActivityDetailValid true" );
						return true;
					}
				}
			}
		}
		Log.v(TAG, "idEvent="+idEvent+" isActivityDetailValid false" );
		return false;
	}

	/**
	 * Deletes the first file found for this idEvent, whatever its hash, and returns the delete
	 * result; returns false when there is no match or no details folder.
	 */
	public boolean removeExpiredPageDetail(String idEvent) {
		String[] list = getDetailPageList();
		if(list!=null){
			for(String f:list){
				if(f.startsWith(idEvent+"_")){
					File file=new File(getDetailsCruiseFolder(),f);
					Log.v(TAG, "idEvent="+idEvent+" removeExpiredPageDetail true" );
					
					return file.delete();
				}
			}
		}
		Log.v(TAG, "idEvent="+idEvent+" removeExpiredPageDetail false" );
		return false;
	}
	
	private File getDetailsCruiseFolder() {
		// File(parent, child) joins the two, so the leading slash still resolves inside the cruise
		// folder.
		return getCruiseFile("/details");
	}

	private String[] getDetailPageList() {
		File folder = getDetailsCruiseFolder();
		if(folder.exists() && folder.isDirectory()){
			// Returns null, not an empty array, when the folder is absent; both callers check for
			// it.
			return folder.list();
		}else
			return null;
	}

}
