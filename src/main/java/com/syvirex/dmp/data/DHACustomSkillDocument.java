/*
 * Adapts a DHACustomSkill to DMPDocument: the HTML comes from the skill's toHTML, ignoring
 * database and note, and the title is the skill's title.
 */
package com.syvirex.dmp.data;

public class DHACustomSkillDocument extends DMPDocument
{
	private DHACustomSkill customSkill;

	public DHACustomSkillDocument(DMPDocumentId documentId, DHACustomSkill customSkill)
	{
		super(documentId);
		this.customSkill = customSkill;
	}

	@Override
	public String getHtmlContent(DMPSQLiteDatabaseManager databaseManager, DMPStandardTopicNote topicNote)
	{
		return customSkill.toHTML();
	}

	@Override
	public String getTitle()
	{
		return customSkill.title;
	}
}
