/*
 * Holds one titled entry tied to a category id, with optional publication details: a topic type
 * label, a parsed publication date, and the publication date and number as text. toString returns
 * only the title, so anything that renders the item through toString shows just its title.
 */
package com.zalnolin.acog.data;

import java.util.Date;

public class ACOGCategoryItem {

	String title;
	int category_id;
	String topicTypeLabel;
	Date realPubDate;
	String pubDate;
	String pubNumber;

	/**
	 * Short form for entries with no publication details: the text fields are set to null, and
	 * realPubDate stays null by field default.
	 */
	public ACOGCategoryItem(String _title, int _category_id) {
        title = _title;
        category_id = _category_id;
        topicTypeLabel = null;
        pubDate = null;
        pubNumber = null;
    }
	
	public ACOGCategoryItem(String _title, int _category_id, String topictype, Date pubdate, String pubd, String pubn) {
        title = _title;
        category_id = _category_id;
        topicTypeLabel = topictype;
        realPubDate = pubdate;
        pubDate = pubd;
        pubNumber = pubn;
    }
	
	public int getCategory_id() {
		return category_id;
	}

    public String getPubDate() { return pubDate;}

    public String getPubNumber() { return pubNumber;}

	public Date getRealPubDate() { return realPubDate;}

    public String getTitle() {
        return title;
    }

    public String getTopicTypeLabel() {return topicTypeLabel;}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public void setTitle(String title) {
		this.title = title;

	}

    public void setTopicTypeLabel(String topicTypeLabel) { this.topicTypeLabel = topicTypeLabel;}

    @Override
    public String toString() {
        return title;
    }
}
