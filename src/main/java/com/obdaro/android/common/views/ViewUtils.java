/*
 * Converts dp sizes to pixels, and walks a view tree recursively to collect either the set of
 * class names in it or a multimap from class name to each view. Both walks record the given view
 * first, then visit each child in index order, depth first, going down into every nested
 * ViewGroup.
 */
package com.obdaro.android.common.views;

import static com.google.common.base.Preconditions.checkNotNull;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableSetMultimap.Builder;

import java.util.HashSet;
import java.util.Set;

public class ViewUtils {

  /**
   * Converts density-independent pixels to the nearest whole pixel count, e.g. 72dp at density 1.5
   * gives 108.
   */
  public static int convertDpToNearPixel(float dp, DisplayMetrics metrics) {
    return Math.round(dp * metrics.density);
  }

  /**
   * Duplicates collapse, so a tree with three TextViews adds one name; the result's order follows
   * the HashSet, not the tree.
   */
  public static ImmutableSet<String> getViewHierarchyClasses(ViewGroup parent) {
    checkNotNull(parent);
    Set<String> classes = new HashSet<String>();
    
    addChildrenClasses(parent, classes);
    return ImmutableSet.copyOf(classes);
  }
  
  private static void addChildrenClasses(View child, Set<String> classes) {
    checkNotNull(child);
    checkNotNull(classes);
    
    classes.add(child.getClass().getCanonicalName());
    // Only ViewGroups have children, so a leaf view ends the recursion here.
    if (child instanceof ViewGroup) {
      ViewGroup grp = (ViewGroup) child;
      int childCount = grp.getChildCount();
      if (childCount > 0) {
        for (int i = 0; i < childCount; i++) {
          View v = grp.getChildAt(i);
          addChildrenClasses(v, classes);
        }
      }
    }
  }
  
  /**
   * Unlike getViewHierarchyClasses, every view is kept under its class name, so three TextViews
   * give one key with three values, in visit order.
   */
  public static ImmutableSetMultimap<String, View> getViewHierarchySnapshot(ViewGroup parent) {
    checkNotNull(parent);
    
    Builder<String, View> builder = ImmutableSetMultimap.builder();
    addChildrenClassAndView(parent, builder);
    return builder.build();
  }
  
  private static void addChildrenClassAndView(View child, Builder<String, View> classViewMapBuilder) {
    checkNotNull(child);
    checkNotNull(classViewMapBuilder);
    
    classViewMapBuilder.put(child.getClass().getCanonicalName(), child);
    if (child instanceof ViewGroup) {
      ViewGroup grp = (ViewGroup) child;
      int childCount = grp.getChildCount();
      if (childCount > 0) {
        for (int i = 0; i < childCount; i++) {
          View v = grp.getChildAt(i);
          addChildrenClassAndView(v, classViewMapBuilder);
        }
      }
    }
  }
}
