/*
 * Checks how VariableUtil treats variable references written as %name%. contains() and rename()
 * match text that is exactly the name, or a %name% reference, but never a longer name or the name
 * as plain words. replaceVariables() fills in known references in a single pass, from either a Map
 * or a Stringtable.
 */
package com.mc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.mc.common.Stringtable;

public class VariableUtilTest {

	@Test
	public void containsTheBareNameOrAReference() {
		assertTrue(new VariableUtil("count").contains("count"));
		assertTrue(new VariableUtil("Found %count% items").contains("count"));
		// %counter% only begins with count, so it must not match.
		assertFalse(new VariableUtil("Found %counter% items").contains("count"));
		assertFalse(new VariableUtil("count of items").contains("count"));
		assertFalse(new VariableUtil(null).contains("count"));
	}

	@Test
	public void renameChangesTheBareNameAndEveryReferenceOnly() {
		assertEquals("total", new VariableUtil("count").rename("count", "total"));
		assertEquals("%total% of %total%, %counter%",
				new VariableUtil("%count% of %count%, %counter%").rename("count", "total"));
		assertEquals("count of items", new VariableUtil("count of items").rename("count", "total"));
	}

	@Test
	public void replaceSubstitutesKnownReferencesOnce() {
		Map<String, String> variables = new HashMap<String, String>();
		variables.put("a", "%b%");
		variables.put("b", "2");
		variables.put("total", "7");
		// The value of a is %b%, and it comes out as literal text, which shows that substituted
		// output is not scanned again; the lone percent sign in 50% and the unknown reference stay
		// as written.
		assertEquals("50% of 7 is %b%, %unknown% stays", new VariableUtil("50% of %total% is %a%, %unknown% stays")
				.replaceVariables(variables));

		Stringtable table = new Stringtable();
		table.put("b", "2");
		// In %b%% the reference ends at the first closing percent sign, so the extra one stays as
		// plain text and the result ends in 2%.
		assertEquals("2 and 2%", new VariableUtil("%b% and %b%%").replaceVariables(table));
	}
}
