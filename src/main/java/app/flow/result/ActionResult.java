package app.flow.result;

import androidx.annotation.Nullable;

/**
 * Contains information that is associated with the result
 * of an opened flow page and the action for continuing
 * the task.
 *
 * <p>Used to deliver data back from a completed step in a
 * flow that leads to the next required action (e.g., choosing
 * between registration and forgot username).</p>
 */
public class ActionResult implements FlowResult {

    public final String action;
    public final String name;
    public final String value;

    /**
     * Creates a new instance of ActionResult with the provided
     * name, value, and action. Any null or empty string values will
     * be stored as null internally.
     *
     * @param name   The name associated with the result, can be null
     *               or empty.
     * @param value  The value associated with the result, can be null
     *               or empty.
     * @param action The action associated with the result, can be null
     *               or empty.
     */
    public ActionResult(@Nullable String name,
                        @Nullable String value,
                        @Nullable String action) {

        if (name == null || name.isEmpty()) {
            this.name = null;
        } else {
            this.name = name;
        }

        if (value == null || value.isEmpty()) {
            this.value = null;
        } else {
            this.value = value;
        }

        if (action == null || action.isEmpty()) {
            this.action = null;
        } else {
            this.action = action;
        }
    }

    public String getAction() {
        return action;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
