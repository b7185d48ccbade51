/*
 * Holds the TestCycle registry for this package. factory() returns the instance already known to
 * ScriptManagerBase, or a new one if there is none. factory(path) turns a failed lookup into
 * NoSuchScriptException.
 */
package com.mc.api.testcycle;

import com.mc.api.script.Script;
import com.mc.api.script.ScriptManagerBase;
import com.mc.api.script.exception.NoSuchScriptException;
import com.mc.api.util.NameUtils;

final class TestCycleManager extends ScriptManagerBase<TestCycle> {

    static synchronized TestCycleManager factory() {
        TestCycleManager instance = ScriptManagerBase.instance(TestCycleManager.class);
        if (instance != null) return instance;
        return new TestCycleManager();
    }

    private TestCycleManager() {}

    @Override
    public final TestCycle factory(String path) throws NoSuchScriptException {
        TestCycle instance = null;
        try {
            // A ClassCastException from the base lookup is treated the same as not found.
            instance = super.factory(path);
        } catch (ClassCastException e) {
        } // Ignore
        if (instance == null) {
            throw new NoSuchScriptException(Script.getCurrentContext(), "Test Cycle ["
                    + ((path != null && path.length() > 0) ? NameUtils.toUserFriendlyPath(path) : path)
                    + "] not found");
        }
        return instance;
    }

    @Override
    protected final boolean untrack(TestCycle testCase) {
        return super.untrack(testCase);
    }
}
