/*
 * Holds the fields of one custom skill and renders them as HTML through the
 * "custom-skill.mustache" template, which is read from the templates folder of the app's default
 * content. toHTML puts each non-empty field into a content map, paired with a "has_" flag. It then
 * wraps that map with the user's font size and the CSS identifier before it runs the template.
 */
package com.syvirex.dmp.data;

import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSFile;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.util.HashMap;

public class DHACustomSkill
{
	public String id;
	public String title;
	public String description;
	public String purpose;
	public String[] redflags;
	public String[] supplies;
	public String[] preProcedureSteps;
	public String[] procedureSteps;
	public String[] postProcedureSteps;
	public String patientFamilyEducation;
	public String documentation;

	/**
	 * The value is added only when it is neither null nor empty, but a has_<key> boolean is always
	 * written, so template sections can test it; for example, purpose "" gives has_purpose=false
	 * and no purpose key at all.
	 */
	private void putStringIfNotEmpty(HashMap<String,Object> map, String key, String value)
	{
		if (!TextUtils.isEmpty(value))
		{
			map.put(key, value);
			map.put("has_" + key, true);
		}
		else
			map.put("has_" + key, false);
	}

	/**
	 * Null and zero-length arrays count as absent: only has_<key>=false is stored, and the array
	 * itself is left out of the map.
	 */
	private void putArrayIfNotEmpty(HashMap<String,Object> map, String key, String[] value)
	{
		if ((value != null) && (value.length > 0))
		{
			map.put(key, value);
			map.put("has_" + key, true);
		}
		else
			map.put("has_" + key, false);
	}

	public String toHTML()
	{
		DMPApplication app = DMPApplication.getInstance();

		// The template and CSS come from the application's default content id, not from any
		// content id of the skill itself.
		String templateId = app.getDefaultContentId();
		String cssId = app.getCSSIdForContentId(templateId);
		StringBuilder htmlContent = new StringBuilder();

		DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
		File templateDir = storageHelper.getCategoryFolderForContentId(templateId, AssetCategories.AssetCategoryTemplates);
		File templateFile = new File(templateDir ,"custom-skill"+ ".mustache");
		String template = FMSFile.stringFromFile(templateFile);

		Mustache.Compiler mustache = Mustache.compiler();
		Template tmpl = mustache.compile(template);

		// The skill fields are nested under "content", so the template addresses them as
		// content.<field>, next to the top-level fontSize and cssIdentifier.
		HashMap<String, Object> content = new HashMap<>();
		HashMap<String, Object> topicHtmlContent = new HashMap<>();

		putStringIfNotEmpty(content, "id", id);
		putStringIfNotEmpty(content, "title", title);
		putStringIfNotEmpty(content, "purpose", purpose);
		putArrayIfNotEmpty(content, "redflags", redflags);
		putArrayIfNotEmpty(content, "supplies", supplies);
		putArrayIfNotEmpty(content, "preProcedureSteps", preProcedureSteps);
		putArrayIfNotEmpty(content, "procedureSteps", procedureSteps);
		putArrayIfNotEmpty(content, "postProcedureSteps", postProcedureSteps);
		putStringIfNotEmpty(content, "patientFamilyEducation", patientFamilyEducation);
		putStringIfNotEmpty(content, "documentation", documentation);

		// The font size is turned into a string by concatenation before the template sees it.
		topicHtmlContent.put("fontSize", "" + DMPUserSettings.getInstance().getFontSize());
		topicHtmlContent.put("content", content);
		topicHtmlContent.put("cssIdentifier", cssId);

		htmlContent.append(tmpl.execute(topicHtmlContent));

		return htmlContent.toString();
	}
}
