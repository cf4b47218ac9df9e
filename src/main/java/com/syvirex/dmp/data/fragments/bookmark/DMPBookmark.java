/*
 * Records a bookmarked document: its packed int id, content id and syvirex id, all copied from a
 * DMPDocumentId when it is built, plus a title and a date. Equality compares only the packed id,
 * so two bookmarks with different titles or dates for the same document are equal.
 */
package com.syvirex.dmp.data.fragments.bookmark;

import com.syvirex.dmp.data.DMPDocumentId;

import java.util.Date;

public final class DMPBookmark {
	public final String mTitle;
	public final Date mDate;
	public final int mDocumentId;
	/**
	 * Only these two id fields can change after construction, through their setters.
	 */
	public String syvirexId;
	public String contentId;

	public DMPBookmark(DMPDocumentId documentId, String title, Date date) {
		this.mDocumentId = documentId.getPackedId();
		this.contentId = documentId.getContentId();
		this.syvirexId = documentId.getSyvirexId();
		mTitle = title;
		mDate = date;
	}

	@Override
	public final boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}

		if (DMPBookmark.class != obj.getClass()) {
			return false;
		}

		DMPBookmark other = (DMPBookmark) obj;
		return mDocumentId == other.mDocumentId;
	}

	public final String getTitle() {
		return mTitle;
	}

	public final Date getDate() {
		return mDate;
	}

	public final int getDocumentId() {
		return mDocumentId;
	}

	public final String getSyvirexId() {
		return this.syvirexId;
	}

	public final void setSyvirexId(String syvirexId) {
		this.syvirexId = syvirexId;
	}

	public final String getContentId() {
		return this.contentId;
	}

	public final void setContentId(String contentId) {
		this.contentId = contentId;
	}

}
