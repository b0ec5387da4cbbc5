/*
 * Node of a skill or certificate tree parsed from JSON, in which subgroups hold Children and
 * leaves are the selectable items. setParents must run first: it links each child to its parent,
 * replaces null Children with empty lists and resets cached counts, and the tree walkers and
 * counters rely on all three. calculateSelectedChildrenCount then pushes each selected leaf into
 * every ancestor subgroup's counter. expandAll flattens a top-level list into display order, and
 * cloneExpandedList rebuilds a detached tree from such a flat list by matching ParentId.
 */
package com.cyrelor.utils.entities;

import com.google.gson.annotations.SerializedName;
import com.cyrelor.utils.SWAGLogger;

import java.util.ArrayList;
import java.util.List;

public class GeekSkillCert implements GeekSkillCertItem {

    //region Data
    @SerializedName("Id")
    public long Id;
    @SerializedName("Name")
    public String Name;
    @SerializedName("Status")
    public int Status;
    @SerializedName("GeekStatus")
    public int GeekStatus;
    @SerializedName("ParentId")
    public Long ParentId;
    @SerializedName("IsSubGroup")
    public boolean IsSubGroup;
    @SerializedName("IsSelected")
    public boolean IsSelected;
    @SerializedName("Children")
    public ArrayList<GeekSkillCert> Children;
    /**
     * Null for roots. Set by setParents or cloneExpandedList, and followed by getLevel,
     * countSelectedChildren, printTree and addSkillCertWithParents.
     */
    public GeekSkillCert parent;
    /**
     * Marks a heading row rather than a real item; the two-argument constructor sets it.
     */
    public boolean isHeader = false;
    public boolean isExpanded;
    //endregion

    //region Private fields
    private boolean Selected;
    private int numberOfSelectedChildren;
    /**
     * -1 means not yet computed. getCountChildrenNotSubGroup fills it and setParents resets it.
     */
    private int numberOfChildrenNotSubGroup = -1;
    /**
     * 0 means either a root or a depth not yet computed; getLevel caches the depth here.
     */
    private int level = 0;
    //endregion

    //region Ctor
    public GeekSkillCert(long id, String name, int status, Long parentId, boolean isSubGroup, ArrayList<GeekSkillCert> childCerts) {
        this.Id = id;
        this.Name = name;
        this.Status = status;
        this.ParentId = parentId;
        this.IsSubGroup = isSubGroup;
        this.Children = childCerts;
    }

    /**
     * Builds a heading row. Id stays 0 and Children null, so equals treats every heading as equal
     * to any item with Id 0, and the tree walkers need setParents to supply an empty Children list
     * first.
     */
    public GeekSkillCert(String name, boolean isHeader) {
        this.Name = name;
        this.isHeader = isHeader;
    }
    //endregion

    //region Public API
    public CertStatus getStatus() {
        return CertStatus.fromInteger(Status);
    }

    public CertGeekStatus getGeekStatus() {
        return CertGeekStatus.fromInteger(GeekStatus);
    }

    public int getLevel() {
        // Computes the depth from the parent chain once and caches it: a root gives 0, its child
        // 1, a grandchild 2. The cache is never cleared, so moving the node under another parent
        // after the first call keeps the old depth.
        if (level == 0 && parent != null) {
            return level = parent.getLevel() + 1;
        }
        return level;
    }

    public boolean isSelected() {
        return Selected;
    }

    public int getNumberOfSelectedChildren() {
        return numberOfSelectedChildren;
    }

    public void setNumberOfSelectedChildren(int number) {
        numberOfSelectedChildren = number;
    }

    /**
     * Adds numberToAdd to this node's counter only if it is a subgroup, then repeats the addition
     * on every ancestor. Example: a leaf under subgroup B under subgroup A, called with 1, raises
     * B and A by 1 each and leaves the leaf's own counter untouched. A negative value lowers the
     * same counters.
     */
    public void countSelectedChildren(int numberToAdd) {
        if (IsSubGroup) {
            numberOfSelectedChildren += numberToAdd;
        }
        if (parent != null) {
            parent.countSelectedChildren(numberToAdd);
        }
        SWAGLogger.Log(GeekSkillCert.class.getSimpleName(), "countSelectedChildren " + Name + " numberToAdd " + numberToAdd + ", numberOfSelectedChildren " + numberOfSelectedChildren);
    }

    public void setSelected(boolean selected) {
        Selected = selected;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    @Override
    public String toString() {
        // A null Children list prints 0. Otherwise the output also shows the cached leaf count,
        // which reads -1 until getCountChildrenNotSubGroup runs.
        return "GeekCert Id " + Id + ": Name " + Name +
                ", Status " + Status +
                ", GeekStatus " + GeekStatus +
                ", ParentId " + ParentId +
                ", IsSubGroup " + IsSubGroup +
                ", Children " + (Children == null ? 0 : (Children.size() + ", numberOfChildrenNotSubGroup " + numberOfChildrenNotSubGroup));
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by Id alone, so a clone equals its source; the list.contains check in
        // addSkillCertWithParents depends on this.
        return o instanceof GeekSkillCert && (Id == ((GeekSkillCert) o).Id);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        // Builds a fresh object instead of calling super.clone, so it never throws. It copies the
        // scalar fields and the cached level, but gives an empty Children list and leaves parent,
        // isHeader, IsSelected and both counters at their defaults.
        GeekSkillCert SkillCert = new GeekSkillCert(Id, Name, Status, ParentId, IsSubGroup, new ArrayList<GeekSkillCert>());
        SkillCert.isExpanded = isExpanded;
        SkillCert.GeekStatus = GeekStatus;
        SkillCert.level = level;
        SkillCert.ParentId = ParentId;
        SkillCert.Selected = Selected;

        return SkillCert;
    }

    public static void setParents(List<GeekSkillCert> geekSkillsCertsList) {
        // Walks the whole tree depth first. It must run before the collectors and printTree, which
        // call Children.isEmpty without a null check, and before getLevel or
        // countSelectedChildren, which follow parent.
        for (GeekSkillCert s : geekSkillsCertsList) {

            // Clears the cached leaf count so that it is recomputed from the current children.
            s.numberOfChildrenNotSubGroup = -1;

            if (s.Children == null)
                s.Children = new ArrayList<>();

            if (!s.Children.isEmpty()) {
                for (GeekSkillCert s1 : s.Children)
                    s1.parent = s;
                setParents(s.Children);
            }
        }
    }

    public static void calculateSelectedChildrenCount(List<GeekSkillCert> list) {
        // Counts a leaf when its parsed IsSelected is true, while subgroups are only descended.
        // Counters are added to and never reset, so a second run doubles them. A selected
        // non-subgroup that has children is counted itself, but its children are not visited.
        for (GeekSkillCert geekSkillCert : list) {
            if (geekSkillCert.IsSubGroup && geekSkillCert.Children != null) {
                calculateSelectedChildrenCount(geekSkillCert.Children);
            } else if (!geekSkillCert.IsSubGroup && geekSkillCert.IsSelected) {
                geekSkillCert.countSelectedChildren(1);
            }
        }
    }

    public static String printTree(List<GeekSkillCert> geekCerts) {
        // Returns empty for an empty level, so the separator line appears only before each
        // non-empty level. A null Children list throws here.
        if (geekCerts.isEmpty()) {
            return "";
        }

        StringBuilder strB = new StringBuilder();
        strB.append("---------------------------\n");

        for (GeekSkillCert s : geekCerts) {
            long pId = 0;
            if (s.parent != null) {
                pId = s.parent.Id;
            }
            // Each node is followed by its own subtree, which gives pre-order output; roots show
            // parent 0.
            strB.append(s.toString() + " (parent " + pId + ") ");
            strB.append("\n");
            strB.append(printTree(s.Children));
        }

        return strB.toString();
    }

    /**
     * Collects selected leaves from the whole tree in pre-order, using the local Selected flag and
     * skipping subgroups.
     */
    public static ArrayList<GeekSkillCert> getSelectedSkillsCerts(ArrayList<GeekSkillCert> geekCertsList) {
        ArrayList<GeekSkillCert> res = new ArrayList<>();
        if (!geekCertsList.isEmpty()) {
            for (GeekSkillCert cert : geekCertsList) {
                if (!cert.IsSubGroup && cert.Selected)
                    res.add(cert);
                if (!cert.Children.isEmpty()) {
                    res.addAll(getSelectedSkillsCerts(cert.Children));
                }
            }
        }
        return res;
    }

    /**
     * Unlike the other collectors, this reads the parsed IsSelected flag and includes subgroups as
     * well as leaves.
     */
    public static ArrayList<Long> getSelectedSkillsCertsIdsForHiring(ArrayList<GeekSkillCert> geekCertsList) {
        ArrayList<Long> res = new ArrayList<>();
        if (!geekCertsList.isEmpty()) {
            for (GeekSkillCert cert : geekCertsList) {
                if (cert.IsSelected)
                    res.add(cert.Id);
                if (!cert.Children.isEmpty()) {
                    res.addAll(getSelectedSkillsCertsIdsForHiring(cert.Children));
                }
            }
        }
        return res;
    }


    /**
     * Same walk as getSelectedSkillsCerts, but returns Ids and includes selected subgroups.
     */
    public static ArrayList<Long> getSelectedSkillsCertsIds(ArrayList<GeekSkillCert> geekCertsList) {
        ArrayList<Long> res = new ArrayList<>();
        if (!geekCertsList.isEmpty()) {
            for (GeekSkillCert cert : geekCertsList) {
                if (cert.Selected)
                    res.add(cert.Id);
                if (!cert.Children.isEmpty()) {
                    res.addAll(getSelectedSkillsCertsIds(cert.Children));
                }
            }
        }
        return res;
    }

    /**
     * Counts the leaves reachable through subgroups and caches the total. A direct non-subgroup
     * child counts 1 even if it has children, and a subgroup child adds its own count. Example: A
     * holding leaf B and subgroup C with leaves D and E gives 1 + 2 = 3. Every node visited keeps
     * its cached value until setParents clears it.
     */
    public int getCountChildrenNotSubGroup() {
        SWAGLogger.Log(GeekSkillCert.class.getSimpleName(), "numberOfChildrenNotSubGroup " + numberOfChildrenNotSubGroup);
        if (numberOfChildrenNotSubGroup == -1) {
            SWAGLogger.Log(GeekSkillCert.class.getSimpleName(), "getCountChildrenNotSubGroup() -1");
            numberOfChildrenNotSubGroup = 0;
            if (Children != null && !Children.isEmpty()) {
                for (GeekSkillCert skillCert : Children) {
                    SWAGLogger.Log(GeekSkillCert.class.getSimpleName(), skillCert.Name);
                    if (!skillCert.IsSubGroup) {
                        numberOfChildrenNotSubGroup++;
                        SWAGLogger.Log(GeekSkillCert.class.getSimpleName(), "numberOfChildrenNotSubGroup " + numberOfChildrenNotSubGroup);
                    } else {
                        numberOfChildrenNotSubGroup += skillCert.getCountChildrenNotSubGroup();
                    }
                }
            }
        }
        return numberOfChildrenNotSubGroup;
    }

    /**
     * Only subgroups take the flag and pass it down; a non-subgroup and everything beneath it stay
     * unchanged.
     */
    public void setAllExpanded(boolean isExpanded) {
        if (IsSubGroup) {
            this.isExpanded = isExpanded;
            if (Children != null && !Children.isEmpty()) {
                for (GeekSkillCert skillCert : Children) {
                    skillCert.setAllExpanded(isExpanded);
                }
            }
        }
    }

    /**
     * Synchronized on the class, so two expandAll calls do not overlap; no other method here takes
     * that lock. Expands every subgroup, then replaces the list's contents in place with the
     * flattened display order.
     */
    public static synchronized void expandAll(List<GeekSkillCert> list) {
        for (GeekSkillCert cert : list) {
            cert.setAllExpanded(true);
        }
        restructureTree(list);
    }

    private static void restructureTree(List<GeekSkillCert> list) {
        // Builds the result separately and swaps it in, because adding to list during the for-each
        // loop would break the iteration. Example: [A containing B containing C, then D] becomes
        // [A, B, C, D] when A and B are subgroups. Descendants already present in list are added
        // again after their ancestor.
        List<GeekSkillCert> result = new ArrayList<>();
        for (GeekSkillCert geekSkillCert : list) {
            result.add(geekSkillCert);
            result.addAll(addChildren(geekSkillCert));
        }
        list.clear();
        list.addAll(result);
    }

    private static List<GeekSkillCert> addChildren(GeekSkillCert skillCert) {
        List<GeekSkillCert> list = new ArrayList<>();
        // Descends only through subgroups, as setAllExpanded does, so the children of a
        // non-subgroup never appear.
        if (skillCert.IsSubGroup && skillCert.Children != null && !skillCert.Children.isEmpty()) {
            for (GeekSkillCert child : skillCert.Children) {
                list.add(child);
                list.addAll(addChildren(child));
            }
        }
        return list;
    }

    public static void addSkillCertWithParents(List<GeekSkillCert> list, GeekSkillCert element) {
        // Adds missing ancestors first, starting from the root, so parents stay ahead of their
        // children; equals checks presence by Id. The element itself is added even if it is
        // already present.
        if (element.parent != null && !list.contains(element.parent)) {
            addSkillCertWithParents(list, element.parent);
        }
        list.add(element);
    }

    /**
     * Expects a flat list in which each parent comes before its children, as expandAll produces.
     * Each item is cloned with empty Children and linked to the earlier clone whose Id equals its
     * ParentId. A parent that comes later, or is absent, leaves the clone's parent null.
     */
    public static List<GeekSkillCert> cloneExpandedList(List<GeekSkillCert> list) {

        List<GeekSkillCert> newList = new ArrayList<>();

        if (list != null && !list.isEmpty()) {

            for (int skillCert = 0; skillCert < list.size(); skillCert++) {

                try {
                    GeekSkillCert newSkillCert = (GeekSkillCert) list.get(skillCert).clone();
                    SWAGLogger.Log(GeekSkillCert.class.getSimpleName(), "newSkill " + newSkillCert);
                    newSkillCert.Children = new ArrayList<>();

                    newList.add(newSkillCert);

                    if (newSkillCert.ParentId != null) {
                        // Stops one short of the end to skip the clone just added. Every earlier
                        // clone with a matching Id receives the child, and parent ends up pointing
                        // at the last match.
                        for (int i = 0; i < newList.size() - 1; i++) {
                            GeekSkillCert currentSkillCert = newList.get(i);
                            if (currentSkillCert.Id == newSkillCert.ParentId) {
                                SWAGLogger.Log(GeekSkillCert.class.getSimpleName(), "parentId " + currentSkillCert.Id);
                                newSkillCert.parent = currentSkillCert;
                                currentSkillCert.Children.add(newSkillCert);
                            }
                        }
                    }

                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        return newList;
    }
    //endregion

    //region enum CertStatus
    public enum CertStatus {
        Approved(1),
        NotApproved(0);

        private final int value;

        CertStatus(int c) {
            value = c;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes other than 0 and 1 read as NotApproved.
         */
        public static CertStatus fromInteger(int x) {
            switch (x) {
                case 0:
                    return NotApproved;
                case 1:
                    return Approved;
            }
            return NotApproved;
        }
    }
    //endregion

    //region enum CertGeekStatus
    public enum CertGeekStatus {
        Approved(1),
        Waiting(0),
        NotSelected(2);

        private final int value;

        CertGeekStatus(int c) {
            value = c;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes read as NotSelected.
         */
        public static CertGeekStatus fromInteger(int x) {
            switch (x) {
                case 0:
                    return Waiting;
                case 1:
                    return Approved;
                case 2:
                    return NotSelected;
            }
            return NotSelected;
        }

        /**
         * NotSelected reaches the final return, so each constant round-trips through fromInteger.
         */
        public static int toInteger(CertGeekStatus x) {
            switch (x) {
                case Waiting:
                    return 0;
                case Approved:
                    return 1;
            }
            return 2;
        }
    }
    //endregion
}
