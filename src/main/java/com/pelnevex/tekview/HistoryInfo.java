/*
 * Holds one reading-history entry: the file, its checkbox state, the reading offset, last read
 * time and read percent, plus an optional separately stored path name.
 */
package com.pelnevex.tekview;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

/**
 * 이력정보
 */
public class HistoryInfo implements Serializable {
	private File file;
	private boolean isChecked;
	
	private int offset;
	private long readTime;
	private float readPercent;
	private String filenm2;
	
	public HistoryInfo(){
		
	}
	
	public HistoryInfo(int offset,long readTime,float readPercent){
		this.offset = offset;
		this.readTime = readTime;
		this.readPercent = readPercent;
	}
	
	public HistoryInfo(int offset,long readTime,float readPercent,String filenm2){
		this.offset = offset;
		this.readTime = readTime;
		this.readPercent = readPercent;
		this.filenm2 = filenm2;
	}
	
	public File getFile() {
		return file;
	}
	public void setFile(File file){
		this.file = file;
	}
	
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public long getReadTime() {
		return readTime;
	}
	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}	
	public float getReadPercent() {
		return readPercent;
	}
	public void setReadPercent(float readPercent) {
		this.readPercent = readPercent;
	}

	public String getFilenm2() {
		// Falls back to the file's canonical path when no name was set explicitly.
		if (filenm2 == null && file != null){
			return Utils.getCanonicalPath(file);
		}
		
		return filenm2;
	}

	public void setFilenm2(String filenm2) {
		this.filenm2 = filenm2;
	}
	
	/**
	 * Gives offset, read time and percent separated by tabs, with the percent in %f form. For
	 * example, 120, 5000 and 35.5 give "120\t5000\t35.500000". The file and checked state are not
	 * included.
	 */
	public String toString(){
		return String.format(Locale.KOREA,"%d\t%d\t%f"
		,getOffset() ,getReadTime(),getReadPercent());
	}
}
