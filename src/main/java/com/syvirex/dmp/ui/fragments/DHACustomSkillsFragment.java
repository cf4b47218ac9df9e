/*
 * Shows a custom skill as an article. Once a skill is set, its HTML replaces the content the
 * article fragment would otherwise load, and its title and id describe the document.
 */
package com.syvirex.dmp.ui.fragments;

import com.syvirex.dmp.data.DHACustomSkill;

public class DHACustomSkillsFragment extends DMPArticleFragment {

    private DHACustomSkill customSkill;

    // ****************************************************************** //
    // Protected Methods
    // ****************************************************************** //

    protected String getContent() {

        String content;

        // Without a skill, the inherited article content is used.
        if (customSkill != null) {

            content = customSkill.toHTML();
        } else {

            content = super.getContent();
        }

        return content;
    }

    /**
     * Requires setCustomSkill to have been called with a non-null skill; the same holds for
     * getDocumentSyvirexId.
     */
    protected String getDocumentTitle() {

        return customSkill.title;
    }

    protected String getDocumentSyvirexId() {

        return customSkill.id;
    }

    // ****************************************************************** //
    // Public Methods
    // ****************************************************************** //

    public void setCustomSkill(DHACustomSkill customSkill) {

        this.customSkill = customSkill;
    }

    public boolean hidesBottomBarWhenPushed() {

        return true;
    }

}
