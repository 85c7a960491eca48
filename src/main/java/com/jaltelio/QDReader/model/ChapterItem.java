/*
 * bookId picks the book folder and chapterId the file name; url is what gets fetched.
 */
package com.jaltelio.QDReader.model;

public class ChapterItem {
	public long bookId;
	public long chapterId;
	// 章节下载地址
	public String url;
}
