/*
 * Gives every sliding tab the same indicator color, read from the owner's resources on each call
 * whatever the position.
 */
package com.brirato.nicehair;

import com.brirato.vyslib.slidingtabs.TabColorizer;

final class TabIndicatorColorProvider implements TabColorizer
{
	final ActivityPickerHair owner;
	TabIndicatorColorProvider(ActivityPickerHair owner)
	{
		super();
		this.owner = owner;
	}
	@Override public int getIndicatorColor(int position) 
	{
		return this.owner.getResources().getColor(R.color.tabindicator); 
	}
}
