/*
 * Operations a skill or certificate list row needs: its depth, local selection, header flag and
 * selected-descendant counting.
 */
package com.cyrelor.utils.entities;

public interface GeekSkillCertItem {

    int getLevel();

    boolean isSelected();

    int getNumberOfSelectedChildren();

    void countSelectedChildren(int numberToAdd);

    void setSelected(boolean selected);

    boolean isHeader();

    void setHeader(boolean header);
}
