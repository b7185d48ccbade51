package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Configure the unlocking of devices.
 * 
 */
public final class UnlockHelper extends HelperBase {
    private boolean unlockSimcard;
    private boolean doCleanup;
    private boolean disconnectFromEnsemble;
    /**
     * An empty collection means every lock type is removed; see getLockTypes.
     */
    private Collection<LockHelper.LockType> lockTypes;

    /**
     * Forget everything we knew before
     */
    @Override
    public void resetToDefault() {
        // defaults
        unlockSimcard = true;
        doCleanup = true;
        disconnectFromEnsemble = true;
        // A fresh set is made on each reset, so lock types added earlier are dropped.
        lockTypes = new HashSet<>();
    }

    public void setUnlockSimcard(boolean unlockSimcard) {
        this.unlockSimcard = unlockSimcard;
    }

    /**
     * Determine if unlocking the Simcard is enabled or disabled.
     * 
     * @return Will the Simcard be unlocked
     */
    public boolean getUnlockSimcard() {
        return unlockSimcard;
    }

    /**
     * Whether to run cleanup scripts when unlocking
     */
    public boolean getRunCleanupScripts() {
        return doCleanup;
    }

    public void setRunCleanupScripts(boolean doCleanup) {
        this.doCleanup = doCleanup;
    }

    /**
     * Whether to disconnect from the ensemble when unlocking
     */
    public boolean getDisconnectFromEnsemble() {
        return disconnectFromEnsemble;
    }

    /**
     * Set to false to stay connected to the ensemble when unlocking
     * 
     * @param disconnectFromEnsemble
     */
    public void setDisconnectFromEnsemble(boolean disconnectFromEnsemble) {
        this.disconnectFromEnsemble = disconnectFromEnsemble;
    }

    /**
     * Specify the lock types to remove
     * 
     * @param lockType
     *            Lock type to remove
     */
    public void addLockType(LockHelper.LockType lockType) {
        // The set stores each type once, so adding the same type twice has no further effect.
        this.lockTypes.add(lockType);
    }

    public Collection<LockHelper.LockType> getLockTypes() {
        // With nothing selected it returns all four types: PRIMARY, TEST, MONITOR and SUBTEST.
        if (lockTypes.isEmpty()) {
            // add all locks
            return new HashSet<LockHelper.LockType>(Arrays.asList(LockHelper.LockType.values()));

        }
        // It returns a new set each call, so callers can change the result without touching this
        // helper.
        return new HashSet<LockHelper.LockType>(lockTypes);
    }
}
