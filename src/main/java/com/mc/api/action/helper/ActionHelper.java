package com.mc.api.action.helper;

import com.mc.api.script.helper.ScriptHelper;

/**
 * Helper methods for working with Actions.
 *
 */
public final class ActionHelper extends ScriptHelper {
}
