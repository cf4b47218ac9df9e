package com.zalnolin.moblcontent.data;

import java.util.Date;

public final class MCBookmark {
	public final String mTitle;
	public final Date mDate;
	public final int mDocumentId;
	public String moblId;
	public String contentId;

	public MCBookmark(MCDocumentId documentId, String title, Date date) {
		this.mDocumentId = documentId.packedId();
		this.contentId = documentId.contentId;
		this.moblId = documentId.moblId();
		mTitle = title;
		mDate = date;
	}

	@Override
	public final boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}

		if (MCBookmark.class != obj.getClass()) {
			return false;
		}

		MCBookmark other = (MCBookmark) obj;
		return mDocumentId == other.mDocumentId;
	}

	public final String getMoblId() {
		if (this.moblId == null) {
			moblId = null;
		}
		return this.moblId;
	}

}
