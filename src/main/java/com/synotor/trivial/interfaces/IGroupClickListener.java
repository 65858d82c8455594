/*
 * Callback fired when an ExpandableView group at a position is clicked, with a flag telling
 * whether a user touch caused it.
 */
package com.synotor.trivial.interfaces;

import com.synotor.trivial.views.ExpandableView;

public interface IGroupClickListener {

	public void onGroupClick(ExpandableView group, boolean userTouchEvent, int position);
}
