/*
 * Recursive deletion helpers for book cache directories. Each one clears a directory's contents
 * depth-first and then tries to delete the directory itself.
 */
package com.dalvivo.actibook.util;

import java.io.File;

public class FileUtil {

	/**
	 * Target codes for BookUtil's delete methods: 0 for the SD card cache, 1 for the body cache, 2
	 * for both.
	 */
	public static final int DELETE_SD = 0;
	public static final int DELETE_BODY = 1;
	public static final int DELETE_BODY_SD = 2;

	/**
	 * この関数はディレクトリまたはそのサブディレクトリとファイルを削除します。
	 * @param dir ディレクトリ
	 * @return Boolean true=成功, false=失敗
	 */
	public static final boolean deleteFile(File dir) {
		// Children go first because File.delete only removes empty directories. The first failure
		// stops the walk and returns false, so later entries stay.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteFile(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * この関数は特定のファイル以外のディレクトリまたはそのサブディレクトリとファイルを削除します。
	 * @param dir ディレクトリ
	 * @return Boolean true=成功, false=失敗
	 */
	public static final boolean deleteFileDistinctSpecifiedFiles(File dir, String[] specifiedFiles) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			File coverFile = null;
			boolean isCover2 = false;

			// Kept names apply only to plain files. A subdirectory is wiped whole, even if it
			// holds a file with a kept name.
			for (int i = 0; i < children.length; i++) {

				final File file = new File(dir, children[i]);
				final String targetFileName = file.getName();
				if(file.isFile()){

					boolean canDelete = true;
					int length = specifiedFiles.length;
					for(int j = 0; j < length; j++){
						if(targetFileName.equals(specifiedFiles[j])){
							canDelete = false;
							break;
						}
					}
					if(canDelete){
						file.delete();
					}
				}else{
					deleteFile(file);

				}

				//カバー以外の保存した中身を消すとき
				//cover.jpg があり、加えてcover2.jpgがある場合はcover.jpgを消す必要があります。
				//ChildrenListの順番は不明のため、
				//cover2.jpg が必ずしもcover.jpgのあとに処理されません。

				if(targetFileName.equals("cover.jpg")) coverFile = file;
				// Both covers are recorded here and handled after the loop, since the order of
				// list() is not fixed.
				if(targetFileName.equals("cover2.jpg")) isCover2 = true;
			}
			// If both covers exist, cover.jpg goes and cover2.jpg stays, in either listing order.
			// With only cover.jpg, it stays. This rule checks these two fixed names, not
			// specifiedFiles.
			if(coverFile != null && isCover2) {
				coverFile.delete();
			}
		}
		// This returns false whenever a kept file remains, because the directory is not empty. The
		// results of the single-file deletes are not checked.
		return dir.delete();
	}

	/**
	 * この関数は特定のファイル以外のディレクトリまたはそのサブディレクトリとファイルを削除します。
	 * ただしペンの位置情報ファイルは削除しません
	 * @param dir ディレクトリ
	 * @return Boolean true=成功, false=失敗
	 */
	public static final boolean deleteFileDistinctSpecifiedFilesForNoCache(File dir, String[] specifiedFiles) {
		if (dir.isDirectory()) {
			String[] children = dir.list();

			for (int i = 0; i < children.length; i++) {

				final File file = new File(dir, children[i]);

				// The penimage subdirectory is skipped and left whole. Unlike the method above, no
				// cover rule applies here.
				if(file.isDirectory() && file.getName().equals("penimage")){
					continue;
				}
				final String targetFileName = file.getName();
				if(file.isFile()){

					boolean canDelete = true;
					int length = specifiedFiles.length;
					for(int j = 0; j < length; j++){
						if(targetFileName.equals(specifiedFiles[j])){
							canDelete = false;
							break;
						}
					}
					if(canDelete){
						file.delete();
					}
				}else{
					deleteFile(file);
				}
			}
		}
		return dir.delete();
	}



}
