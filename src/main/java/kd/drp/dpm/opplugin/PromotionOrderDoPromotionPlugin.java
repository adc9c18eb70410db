/*
 * An operation plugin that adds nothing to its base class.
 */
package kd.drp.dpm.opplugin;

import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

public class PromotionOrderDoPromotionPlugin extends MdrBaseOperationServicePlugIn {
}
