/*
 * Shows a tree of GeekSkillCert nodes as a flat list with checkboxes and groups that expand, and
 * leaves checkbox display, typeface and tree bookkeeping on a check to subclasses. The full tree
 * sits in geekSkillCertList and the rows on screen in publishedGeekSkillCertList. A group click
 * splices direct children into or out of the visible rows, and the filter replaces those rows with
 * a pre-order list of matches. A checkbox change runs the subclass tree hook, marks the node, sets
 * hasChanges and tells the optional listener. The selection setters walk the tree from its roots
 * and bump parent counters through countSelectedChildren.
 */
package com.cyrelor.utils.skillscertsadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekSkillCert;

import java.util.ArrayList;
import java.util.List;

public abstract class GeekSkillsCertsListAdapter extends BaseAdapter implements Filterable {
    /**
     * Only the checked-change listener sets this, always to true, and nothing in this class resets
     * it, so the owner can tell whether any selection was edited.
     */
    public boolean hasChanges;
    OnItemCheckedListener onItemCheckedListener;
    /**
     * nameTv, expand_marker and row point at the views of the row most recently built by
     * getItemView. setRowViewStyle and the subclass hooks read them, so they are valid only while
     * that call runs.
     */
    TextView nameTv;
    Button expand_marker;
    View row;
    Context context;
    List<GeekSkillCert> geekSkillCertList;
    List<GeekSkillCert> publishedGeekSkillCertList;
    /**
     * Holds the lowercased, trimmed text of the last non-empty filter, or an empty string after an
     * empty one.
     */
    String filteredStr = "";

    public GeekSkillsCertsListAdapter(Context context) {
        this.context = context;

        geekSkillCertList = new ArrayList<>();
        publishedGeekSkillCertList = new ArrayList<>();
    }

    protected int[] getTextColors() {
        return new int[]{R.color.swagBlueGroupSkillsColor, R.color.swagGeekDarkBlue, R.color.black};
    }

    /**
     * Both fields end up referencing the same list. Until a filter publishes its own list,
     * expanding or collapsing a group therefore also edits the full list that getRootSkillsCerts
     * reads.
     */
    public void setSkillsCerts(List<GeekSkillCert> geekSkillCertList) {
        this.geekSkillCertList = geekSkillCertList;
        publishedGeekSkillCertList = geekSkillCertList;
    }

    @Override
    public int getCount() {
        return publishedGeekSkillCertList == null ? 0 : publishedGeekSkillCertList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing. getView casts the result and calls
        // isHeader on it, so it needs a valid position.
        return (position >= 0 && position < publishedGeekSkillCertList.size())
                ? publishedGeekSkillCertList.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected int getItemLayoutId() {
        return R.layout.list_item_geek_skills_certs;
    }

    protected int getHeaderItemLayoutId() {
        return R.layout.list_group_geek_certs;
    }

    protected boolean isItemSelected(GeekSkillCert item) {
        return item.isSelected();
    }

    protected void setItemSelected(GeekSkillCert item, boolean value) {
        item.setSelected(value);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated for every row and convertView is never reused. Nothing from an
        // earlier row carries over, and the hooks need not reset view state.
        GeekSkillCert geekSkill = (GeekSkillCert) getItem(position);

        return geekSkill.isHeader()
                ? getHeaderView(geekSkill)
                : getItemView(position, geekSkill);
    }

    private View getHeaderView(final GeekSkillCert geekSkill) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View convertView = layoutInflater.inflate(getHeaderItemLayoutId(), null);

        TextView groupTextView = (TextView) convertView.findViewById(R.id.group_cert_tv);
        groupTextView.setText(geekSkill.Name);

        return convertView;
    }

    private View getItemView(final int position, final GeekSkillCert geekSkill) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View convertView = layoutInflater.inflate(getItemLayoutId(), null);

        nameTv = (TextView) convertView.findViewById(R.id.skill_cert_tv);
        row = convertView.findViewById(R.id.row);
        final CheckBox check = (CheckBox) convertView.findViewById(R.id.skill_cert_check);

        expand_marker = (Button) convertView.findViewById(R.id.expand_marker);
        // The row starts with the closed marker, and setRowViewStyle swaps in the opened one for
        // an expanded group.
        expand_marker.setBackgroundResource(getClosedExpandMarkerResId());

        nameTv.setText(geekSkill.Name);

        // The checkbox state is bound here, before the listener is attached below, so setting it
        // while binding does not fire the selection logic.
        setCheckBoxVisibility(geekSkill, check);
        setRowViewStyle(convertView, geekSkill);

        check.setOnCheckedChangeListener(createOnCheckedChangeListener(geekSkill));
        // Clicking a group row toggles its expansion. Clicking a leaf row toggles its checkbox,
        // which runs the checked-change listener just like a direct tap.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (geekSkill.IsSubGroup) {
                    onGroupClick(position, geekSkill);
                } else {
                    check.performClick();
                }
            }
        });

        return convertView;
    }

    protected void setRowViewStyle(View convertView, GeekSkillCert geekSkill) {
        setTextTypeForSkill(geekSkill);
        // Indents 30 pixels per tree level, so a level 2 node gets 60 pixels of left padding.
        convertView.setPadding(geekSkill.getLevel() * 30, 0, 0, 0);

        // Levels 0 and 1 take the first and second colors, and any deeper level takes the third.
        // Leaves are then set to the third color whatever their level.
        if (geekSkill.getLevel() == 0) {
            nameTv.setTextColor(context.getResources().getColor(getTextColors()[0]));
        } else if (geekSkill.getLevel() == 1) {
            nameTv.setTextColor(context.getResources().getColor(getTextColors()[1]));
        } else {
            nameTv.setTextColor(context.getResources().getColor(getTextColors()[2]));
        }

        if (!geekSkill.IsSubGroup) {
            expand_marker.setVisibility(View.INVISIBLE);
            nameTv.setTextColor(context.getResources().getColor(getTextColors()[2]));
        } else {
            expand_marker.setVisibility(View.VISIBLE);

            if (geekSkill.isExpanded) {
                expand_marker.setBackgroundResource(getOpenedExpandMarkerResId());
            } else {
                expand_marker.setBackgroundResource(getClosedExpandMarkerResId());
            }
        }
    }

    /**
     * Order matters: the subclass adjusts tree counters first, then the node's own flag is set,
     * hasChanges is raised, the list redraws, and last the listener hears the new state.
     */
    protected CompoundButton.OnCheckedChangeListener createOnCheckedChangeListener(final GeekSkillCert geekSkill) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSelectionChangesInTree(isChecked, geekSkill);

                setItemSelected(geekSkill, isChecked);
                GeekSkillsCertsListAdapter.this.hasChanges = true;
                notifyDataSetChanged();

                if (onItemCheckedListener != null) {
                    onItemCheckedListener.onItemChecked(isChecked);
                }
            }
        };
    }

    protected void onGroupClick(final int position, GeekSkillCert geekSkill) {
        // Expanding inserts only the direct children right after the group row, and deeper levels
        // appear when those children are expanded in turn.
        if (!geekSkill.isExpanded) {
            publishedGeekSkillCertList.addAll(position + 1, geekSkill.Children);
            geekSkill.isExpanded = true;
        } else {
            // Collapsing removes each following row until it reaches a root row or a row whose
            // ParentId equals the Id of one of the group's ancestors. That stop row is a sibling
            // of the group or of one of its ancestors.
            if (!geekSkill.Children.isEmpty()) {
                ArrayList<GeekSkillCert> toDelete = new ArrayList<>();
                ArrayList<Long> parentIds = new ArrayList<>();
                GeekSkillCert parent = geekSkill.parent;

                while (parent != null) {
                    parentIds.add(parent.Id);
                    parent = parent.parent;
                }
                // The null entry makes the inner loop run at least once for a root group, which
                // has no ancestors, so a following root row still ends the scan. Example: group Id
                // 5 under root Id 1 gives [1, null]; rows with ParentId 5 or 7 below it are
                // removed, and the first row with ParentId 1 or null stops the scan.
                parentIds.add(null);

                for (int i = position + 1; i < publishedGeekSkillCertList.size(); i++) {
                    boolean isParent = false;

                    for (Long id : parentIds) {
                        if (publishedGeekSkillCertList.get(i).ParentId != null && !publishedGeekSkillCertList.get(i).ParentId.equals(id))
                            continue;
                        isParent = true;
                        break;
                    }

                    if (isParent) {
                        break;
                    } else {
                        // Removed descendants are marked collapsed, so expanding the group again
                        // shows its children closed.
                        publishedGeekSkillCertList.get(i).isExpanded = false;
                        toDelete.add(publishedGeekSkillCertList.get(i));
                    }
                }

                // Removal waits until the scan ends so indexes stay stable while iterating.
                publishedGeekSkillCertList.removeAll(toDelete);
            }
            geekSkill.isExpanded = false;
        }

        notifyDataSetChanged();
    }

    protected int getClosedExpandMarkerResId() {
        return R.drawable.group_expanded_dark;
    }

    protected int getOpenedExpandMarkerResId() {
        return R.drawable.group_closed_dark;
    }

    /**
     * A check maps to +1 and an uncheck to -1.
     */
    public void selectOrigin(GeekSkillCert geekSkill, boolean checked) {
        selectOrigin(geekSkill, checked ? 1 : -1);
    }

    /**
     * Finds the node's own instance in the full tree, because rows in a filtered list can be
     * clones. It then adds toAdd to the selected-children count of the node's parent when the node
     * is a leaf, or of the node itself when it is a group. Nothing happens when no match is found
     * or a leaf has no parent.
     */
    public void selectOrigin(GeekSkillCert geekSkill, int toAdd) {
        GeekSkillCert origin = getItemInRealList(geekSkillCertList, geekSkill);

        if (origin != null && !origin.IsSubGroup) {
            origin = origin.parent;
        }

        if (origin != null) {
            // Add only parent's child nodes, if child is in group - add 1
            origin.countSelectedChildren(toAdd);
        }
    }

    protected abstract void setCheckBoxVisibility(GeekSkillCert geekSkill, CheckBox check);

    protected abstract void setTextTypeForSkill(GeekSkillCert geekSkill);

    protected abstract void setSelectionChangesInTree(boolean isChecked, GeekSkillCert geekSkill);

    /**
     * Searches the tree depth-first using equals. The first match wins, and null means no node in
     * the tree equals src.
     */
    private GeekSkillCert getItemInRealList(List<GeekSkillCert> list, GeekSkillCert src) {
        for (GeekSkillCert item : list) {
            if (item.equals(src)) {
                return item;
            } else if (item.Children != null) {
                item = getItemInRealList(item.Children, src);

                if (item != null) {
                    return item;
                }

                continue;
            }
        }

        return null;
    }

    /**
     * Keeps only nodes whose ParentId is null, and an empty list gives an empty result.
     */
    public ArrayList<GeekSkillCert> getRootSkillsCerts() {
        ArrayList<GeekSkillCert> res = new ArrayList<GeekSkillCert>();

        if (!geekSkillCertList.isEmpty()) {
            for (GeekSkillCert s : geekSkillCertList) {
                if (s.ParentId == null) res.add(s);
            }
        }

        return res;
    }

    public void setSelectedSkillsCertsById(ArrayList<Long> selectedIds) {
        // Works on a copy because matched ids are removed as they are found, which leaves the
        // caller's list untouched.
        ArrayList<Long> selectedSkills = (ArrayList<Long>) selectedIds.clone();
        ArrayList<GeekSkillCert> treeSkills = getRootSkillsCerts();

        SWAGLogger.Log("GeekSkillsListAdapter", "setSelectedSkillsCerts : " + selectedIds.size());

        setSelectedSkillsCertsOnLevelById(selectedSkills, treeSkills);

        notifyDataSetChanged();
    }

    /**
     * Walks the tree in pre-order. Each node takes at most one matching id, which is then removed
     * so it cannot match again. Any matched node, group or leaf, adds 1 to its parent's counter.
     */
    public void setSelectedSkillsCertsOnLevelById(ArrayList<Long> selectedIds, ArrayList<GeekSkillCert> levelSkills) {
        for (GeekSkillCert s : levelSkills) {
            for (Long id : selectedIds) {
                if (s.Id == id) {
                    setItemSelected(s, true);

                    if (s.parent != null) {
                        s.parent.countSelectedChildren(1);
                    }

                    // The break right after the removal is needed, since going on with the
                    // for-each over a list just changed would throw
                    // ConcurrentModificationException.
                    selectedIds.remove(id);
                    break;
                }
            }

            if (!s.Children.isEmpty()) {
                setSelectedSkillsCertsOnLevelById(selectedIds, s.Children);
            }
        }
    }

    /**
     * Does nothing for a null or empty argument, so existing selections stay as they are.
     */
    public void setSelectedSkillsCerts(ArrayList<GeekSkillCert> selected) {
        if (selected != null && !selected.isEmpty()) {
            ArrayList<GeekSkillCert> selectedSkills = (ArrayList<GeekSkillCert>) selected.clone();
            ArrayList<GeekSkillCert> treeSkills = getRootSkillsCerts();

            SWAGLogger.Log("GeekSkillsListAdapter", "setSelectedSkillsCerts : " + selectedSkills.size());

            setSelectedSkillsCertsOnLevel(selectedSkills, treeSkills);

            notifyDataSetChanged();
        }
    }

    /**
     * Same walk as the id version, matching on Id, except that only leaves add to their parent's
     * counter.
     */
    public void setSelectedSkillsCertsOnLevel(ArrayList<GeekSkillCert> selectedSkills, ArrayList<GeekSkillCert> levelSkills) {
        for (GeekSkillCert s : levelSkills) {
            for (GeekSkillCert selected : selectedSkills) {
                if (s.Id == selected.Id) {
                    setItemSelected(s, true);

                    if (s.parent != null && !s.IsSubGroup) {
                        s.parent.countSelectedChildren(1);
                    }

                    selectedSkills.remove(selected);
                    break;
                }
            }

            if (!s.Children.isEmpty()) {
                setSelectedSkillsCertsOnLevel(selectedSkills, s.Children);
            }
        }
    }

    /**
     * Clears the node and, for a group, its counter and every node below it.
     */
    public void removeSelectionInGroup(GeekSkillCert geekSkill) {
        setItemSelected(geekSkill, false);

        if (geekSkill.IsSubGroup) {
            geekSkill.setNumberOfSelectedChildren(0);

            if (geekSkill.Children != null) {
                for (GeekSkillCert skillCert : geekSkill.Children) {
                    removeSelectionInGroup(skillCert);
                }
            }
        }
    }

    /**
     * Selects the whole subtree, and each group's counter is set to its count of children that are
     * not groups.
     */
    public void setSelectionInGroup(GeekSkillCert geekSkill) {
        setItemSelected(geekSkill, true);

        if (geekSkill.IsSubGroup) {
            geekSkill.setNumberOfSelectedChildren(geekSkill.getCountChildrenNotSubGroup());

            if (geekSkill.Children != null) {
                for (GeekSkillCert skillCert : geekSkill.Children) {
                    setSelectionInGroup(skillCert);
                }
            }
        }
    }

    public void setOnItemCheckedListener(OnItemCheckedListener listener) {
        this.onItemCheckedListener = listener;
    }

    /**
     * A new Filter is made on each call. Android runs performFiltering off the UI thread and
     * publishResults on it, so the visible list is only swapped on the UI thread.
     */
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();

                ArrayList<GeekSkillCert> treeSkills = getRootSkillsCerts();

                for (GeekSkillCert item : treeSkills) {
                    // Every filter pass starts from a fully collapsed tree with parent links
                    // rebuilt, and an empty constraint shows just those roots.
                    item.setAllExpanded(false);
                }

                GeekSkillCert.setParents(treeSkills);

                if (constraint.length() == 0) {
                    filteredStr = "";

                    result.values = treeSkills;
                    result.count = treeSkills.size();
                } else {
                    List<GeekSkillCert> filteredList = new ArrayList<>();
                    // The constraint is normalized once here so getSubList can compare it against
                    // lowercased names.
                    filteredStr = constraint.toString().toLowerCase().trim();

                    for (GeekSkillCert skillCert : treeSkills) {
                        List<GeekSkillCert> tmp = getSubList(skillCert, filteredStr);

                        if (!tmp.isEmpty()) {
                            filteredList.addAll(tmp);
                        }
                    }

                    result.values = filteredList;
                    result.count = filteredList.size();
                }

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The new list replaces the visible rows and no longer shares storage with the
                // full list.
                publishedGeekSkillCertList = (List<GeekSkillCert>) results.values;

                GeekSkillCert.setParents(publishedGeekSkillCertList);

                notifyDataSetChanged();
            }
        };

        return filter;
    }

    /**
     * Returns the rows to show for one subtree in pre-order, or an empty list when nothing in it
     * matches. A node whose name contains the filter is kept, and if it is a group, its direct
     * children follow it and it is marked expanded. A group that does not match is shown through a
     * clone, marked expanded, that gains the matching children, and their rows follow it. Example:
     * filter "java" on group "Languages" with leaves "Java" and "Go" gives [clone of Languages,
     * Java].
     */
    private List<GeekSkillCert> getSubList(GeekSkillCert skillCert, String filterString) {
        List<GeekSkillCert> result = new ArrayList<>();

        if (skillCert.Name.toLowerCase().contains(filterString)) {
            result.add(skillCert);

            if (skillCert.IsSubGroup && !skillCert.Children.isEmpty()) {
                for (GeekSkillCert child : skillCert.Children) {
                    child.parent = skillCert;
                }

                result.addAll(skillCert.Children);
                skillCert.isExpanded = true;
            }
        } else if (skillCert.IsSubGroup) {
            List<GeekSkillCert> resultChildren = new ArrayList<>();
            GeekSkillCert skillClone = null;

            try {
                skillClone = (GeekSkillCert) skillCert.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            for (GeekSkillCert child : skillCert.Children) {
                List<GeekSkillCert> tmp = getSubList(child, filterString);

                if (!tmp.isEmpty()) {
                    if (skillClone != null) {
                        child.parent = skillClone;
                        skillClone.Children.add(child);
                        skillClone.isExpanded = true;
                    }

                    resultChildren.addAll(tmp);
                }
            }

            // A group that does not match appears only when some descendant matched.
            if (!resultChildren.isEmpty()) {
                result.add(skillClone);
                result.addAll(resultChildren);
            }
        }

        return result;
    }

    /**
     * Called after each checkbox change with the new checked state.
     */
    public interface OnItemCheckedListener {
        public void onItemChecked(boolean isChecked);
    }
}
