/*
 * Downloads a PDF to local storage only if it is not already there, and tells the caller whether a
 * new file was written. The path is mFilePath followed directly by mFileName with no separator
 * added, so "dir/" and "a.pdf" give "dir/a.pdf".
 */
package com.dalvivo.actibook.service.asynctask;

import android.os.AsyncTask;

import com.dalvivo.actibook.service.interfaces.PDFDownloadable;
import com.dalvivo.actibook.util.FileCache;

import java.io.File;
import java.io.InputStream;

public class PDFDownloadTask extends AsyncTask<String, Integer, Boolean>{

	private String mPDFFileUri, mFilePath, mFileName;
	private PDFDownloadable mCaller;
	private String mKey;
	private boolean mIsDrm;
	
	public PDFDownloadTask(PDFDownloadable caller, String fileUri, String filePath, String fileName, String key, boolean isDrm){
		mCaller = caller;
		mFilePath = filePath;
		mPDFFileUri = fileUri;
		mFileName = fileName;
		mKey = key;
		mIsDrm = isDrm;
	}
	
	public Boolean downloadPDF(){
		File f = new File(mFilePath + mFileName);
		
		if(f.exists()){
			//if file exists then this task is over.
			return false;
		}else{
			InputStream stream = FileCache.getInputStreamFromServer(mPDFFileUri);
			
			if(stream != null){
				FileCache.saveInputStream(mFilePath + mFileName, stream, mKey, mIsDrm);
				return true;
			}else{
				// false covers both a file that already exists and a failed fetch, so
				// pdfDownloaded(false) cannot tell them apart.
				return false;
			}
		}
	}

	@Override
	protected Boolean doInBackground(String... arg) {
		return downloadPDF();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		mCaller.pdfDownloaded(result);
	}

}
