/*
 * Pairs a schedule's collection of recurrences with the type of the one currently in force. The
 * constructor rejects a null type, a null collection, or a type with no matching element, except
 * that TRIGGERED always passes that last check. getActiveRecurrence later scans the same
 * collection to find the element of the active type.
 */
package com.mc.api.scheduler;

import com.mc.api.scheduler.recurrence.ScheduleRecurrence;
import com.mc.api.scheduler.recurrence.ScheduleRecurrenceType;

import java.util.Collection;

public class ScheduleTime {

    private final ScheduleRecurrenceType m_activeRecurrenceType;
    private final Collection<ScheduleRecurrence> m_recurrences;

    public ScheduleTime(ScheduleRecurrenceType activeRecurrenceType, Collection<ScheduleRecurrence> recurrences) {
        if (activeRecurrenceType == null) throw new java.lang.IllegalArgumentException("No recurrence mode specified");
        if (recurrences == null) throw new java.lang.IllegalArgumentException("No recurrences specified");
        // Runs after both null checks, so containsRecurrence never iterates a null collection.
        if (!containsRecurrence(recurrences, activeRecurrenceType)) {
            throw new java.lang.IllegalArgumentException("Specified recurrences do not contain active recurrence "
                    + activeRecurrenceType);
        }

        m_activeRecurrenceType = activeRecurrenceType;
        // The collection is stored as passed, and getRecurrences returns that same reference.
        m_recurrences = recurrences;
    }

    public ScheduleRecurrence getActiveRecurrence() {
        // Returns the first element in iteration order whose type matches; if none does, it throws
        // a RuntimeException instead of returning null.
        for (ScheduleRecurrence recurrence : m_recurrences)
            if (recurrence.getRecurrenceType() == m_activeRecurrenceType) { return recurrence; }

        throw new java.lang.RuntimeException("Programming error: no recurrence object found for active recurrence type "
                + m_activeRecurrenceType);
    }

    public ScheduleRecurrenceType getActiveRecurrenceType() {
        return m_activeRecurrenceType;
    }

    public Collection<ScheduleRecurrence> getRecurrences() {
        return m_recurrences;
    }

    private boolean containsRecurrence(Collection<ScheduleRecurrence> recurrences,
            ScheduleRecurrenceType recurrenceMode) {
        // all are contained under triggered
        if (recurrenceMode == ScheduleRecurrenceType.TRIGGERED) return true;

        for (ScheduleRecurrence recurrence : recurrences)
            if (recurrence.getRecurrenceType() == recurrenceMode) return true;
        return false;
    }

}
