/*
 * Operation plugin base that lets subclasses tell whether the running operation came from a list
 * page.
 */
package kd.drp.mdr.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Base of the distribution system's operation plugins.
 */
public class MdrBaseOperationServicePlugIn extends AbstractOperationServicePlugIn {

	/**
	 * The option variable that a list page sets on the operations it starts.
	 */
	public static final String LIST_PAGE_VARIABLE = "listpage";

	/**
	 * True when the operation was started from a list page rather than from a bill's form.
	 */
	protected boolean isFromListPage() {
		// Only the variable's presence counts, not its value; an operation without an option
		// counts as started from a form.
		return this.getOption() != null && this.getOption().containsVariable(LIST_PAGE_VARIABLE);
	}
}
