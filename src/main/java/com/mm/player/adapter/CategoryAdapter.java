/*
 * Feeds an expandable navigation list: each CategoryGroup is a header with a name and icon. Its
 * children are drawn either from its categories list or from its countries list. getChild and
 * getChildrenCount use the same rule to pick that list: non-empty categories first, otherwise
 * countries. As a result, the count and the items always come from the same source. Rows are
 * recycled, and each one keeps a small holder in its view tag.
 */
package com.mm.player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.data.Category;
import com.mm.player.data.CategoryGroup;
import com.mm.player.data.Country;
import com.mm.player.utils.caching.ImageLoadingHelper;
import com.mm.player.utils.caching.ImageViewForCaching;

import java.util.List;

public class CategoryAdapter extends BaseExpandableListAdapter {

    private List<CategoryGroup> groups = null;
    private Context context = null;
    private LayoutInflater inflater;
    private ImageLoadingHelper imageCache;
    private int selectedIndex = -1;

    public CategoryAdapter(Context context, List<CategoryGroup> groups) {

        this.context = context;
        this.groups = groups;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int size = context.getResources()
                .getDimensionPixelOffset(R.dimen.nav_icon_size);
        // Group icons are square, sized by the nav icon dimension in both directions.
        imageCache = new ImageLoadingHelper(context, 16, size, size);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Example: a group with an empty categories list and three countries returns
        // countries.get(1) for childPosition 1. A group with neither list returns null.
        CategoryGroup group = groups.get(groupPosition);
        if (group.getCategories() != null && !group.getCategories()
                .isEmpty()) {
            return group.getCategories()
                    .get(childPosition);
        } else if (group.getCountries() != null) {
            return group.getCountries()
                    .get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View childView, ViewGroup parent) {
        // The holder is always read back from the tag, so freshly inflated and recycled rows
        // follow the same path below.
        if (childView == null) {
            childView = inflater.inflate(R.layout.item_category_view, null);
            CategoryChildHolder holder = new CategoryChildHolder();
            holder.labelView = (TextView) childView.findViewById(R.id.tvCategory);
            holder.backgroundView = childView.findViewById(R.id.viewCategoryBg);
            childView.setTag(holder);
        } 
        CategoryChildHolder holder = (CategoryChildHolder) childView.getTag();
        // A null child, or one that is neither a Country nor a Category, leaves the name empty, so
        // the label shows an empty string.
        Object child = getChild(groupPosition, childPosition);
        String name = "";
        if (child instanceof Country) name = ((Country) child).getName();
        if (child instanceof Category) name = ((Category) child).getName();
        holder.labelView.setText(name + "");
        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Must make the same choice as getChild. If a group counted countries while getChild read
        // categories, positions would go out of range.
        CategoryGroup group = groups.get(groupPosition);
        if (group.getCategories() != null && !group.getCategories()
                .isEmpty()) {
            return groups.get(groupPosition)
                    .getCategories()
                    .size();
        } else if (group.getCountries() != null) {
            return group.getCountries()
                    .size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View groupView, ViewGroup parent) {
        if (groupView == null) {
            groupView = inflater.inflate(R.layout.item_group_category, null);
            CategoryGroupHolder holder = new CategoryGroupHolder();
            holder.titleView = (TextView) groupView.findViewById(R.id.tvGroupName);
            holder.iconView = (ImageViewForCaching) groupView.findViewById(R.id.ivIcon);
            groupView.setTag(holder);
        }
        CategoryGroupHolder holder = (CategoryGroupHolder) groupView.getTag();

        holder.titleView.setText(groups.get(groupPosition)
                .getName() + "");
        // The group's order value is what is handed to the image cache as the icon to display, not
        // a URL.
        imageCache.display(holder.iconView, groups.get(groupPosition)
                .getOrder());
        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Static holders keep no reference to the adapter. They only cache view lookups done once at
     * inflation.
     */
    private static class CategoryGroupHolder {

        public TextView titleView;
        public ImageViewForCaching iconView;
    }

    private static class CategoryChildHolder {

        public TextView labelView;
        public View backgroundView;
    }
}
