package com.pelnevex.tekview;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Writes txt to target on its own thread, then gives target the modification time of file. A
 * failed write deletes target, so no part of it is taken for a current cache.
 */
public class SaveTempFile extends Thread {	
	private File file;
	private File target;
	private Charset charset;
	private String txt;
	
	public SaveTempFile(File file,File target, Charset charset, String txt) {
		this.file = file;
		this.target = target;
		this.charset = charset;
		this.txt = txt;
	}
	
	@Override
	public void run() {
	    BufferedWriter bw = null;
	    try{
	    	bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), charset), Constrants.BUFFER_SIZE);
	    	bw.write(txt);
	    	bw.flush();
	    } catch(Exception e) {
	    	target.delete();
	    } finally {
	    	if(bw!=null) try{bw.close();}catch(Exception e){}
	    }

	    if(target.exists()){
	    	target.setLastModified(file.lastModified());
	    }
	}
}
