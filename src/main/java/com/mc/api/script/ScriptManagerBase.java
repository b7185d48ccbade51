package com.mc.api.script;

import com.mc.api.common.IScriptingJavaObjectBase;
import com.mc.api.common.JavaObjectManagerBase;
import com.mc.api.script.exception.NoSuchScriptException;

/**
 * The base class for managing script objects.
 *
 * @param <Obj> {@code IScriptingJavaObjectBase}-derived type.
 */

public abstract class ScriptManagerBase<Obj extends IScriptingJavaObjectBase>
    extends JavaObjectManagerBase<Obj, NoSuchScriptException>
{
    /**
     * Passes the script's current name, together with the object, to the name-based untrack of the
     * base class.
     */
    @Override
    protected boolean untrack(Obj script)
    {
        return super.untrack(script.getName(), script);
    }
}
