package com.internal_mc.apitest.states;

import java.util.ArrayList;
import java.util.Collection;

import com.mc.api.action.DynamicAction;
import com.mc.api.device.Device;
import com.mc.api.state.DynamicState;
import com.mc.api.state.IStateContext;

/**
 * Made at run time: a menu the phone shows, with an action for each of its items.
 */
public class Menu extends DynamicState {

	/**
	 * Filled by add. listActions hands out this collection itself, so items added later show up in
	 * it.
	 */
	private final Collection<DynamicAction> items = new ArrayList<DynamicAction>();

	public Menu(String title) {
		super(Menu.class.getName(), title);
	}

	public void add(DynamicAction item) {
		items.add(item);
	}

	@Override
	public Collection<DynamicAction> listActions() {
		return items;
	}

	@Override
	protected boolean isCurrentState(Device device, IStateContext context) throws Exception {
		// Any screen showing "Menu" matches, whatever this menu's title is.
		return device.extractText().contains("Menu");
	}
}
