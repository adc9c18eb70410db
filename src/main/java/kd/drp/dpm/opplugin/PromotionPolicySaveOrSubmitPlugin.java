/*
 * On save or submit from a form, the base class sets the status, then the first entity is checked
 * to have a result expression in its first entry. Its week or day checkboxes are then encoded into
 * the comma list schedulevalues. When the operation comes from a list page, the check and the
 * encoding are both skipped.
 */
package kd.drp.dpm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.drp.mdr.common.StringUtils;

public class PromotionPolicySaveOrSubmitPlugin extends PromotionPolicyOPPlugin {
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		if(this.isFromListPage()) {
			return;
		}
		// Only the first data entity is checked and encoded.
		DynamicObject policy = e.getDataEntities()[0];
		this.checkBeforeSave(policy);
		this.setScheduleValue(policy);
	}

	private void setScheduleValue(DynamicObject policy) {
		// A missing schedule type clears both fields.
		if (policy.get("scheduletype") == null) {
			policy.set("scheduletype", null);
			policy.set("schedulevalues", null);
			return;
		}
		String scheduletype = policy.getString("scheduletype");
		StringBuilder valarr = new StringBuilder();
		// "day" and any unknown type leave the list empty. "week" reads week1 to week7, and those
		// numbers are compared with Calendar DAY_OF_WEEK (Sunday = 1) in the enable and refresh
		// plugins. "month" reads day1 to day31. For example, week2 and week5 checked build "2,5,",
		// which is stored as "2,5".
		switch (scheduletype) {
		case "day":
			break;
		case "week":
			for (int i = 1; i < 8; i++) {
				if (policy.getBoolean("week" + i)) {
					valarr.append(i).append(',');
				}
			}
			break;
		case "month":
			for (int i = 1; i < 32; i++) {
				if (policy.getBoolean("day" + i)) {
					valarr.append(i).append(',');
				}
			}
			break;
		}
		String valarrstr = valarr.toString().trim();
		// An empty list is stored as an empty string, which the enable and refresh plugins treat
		// as matching no day.
		if(valarrstr.isEmpty()) {
			policy.set("schedulevalues", valarrstr);
		} else {
			policy.set("schedulevalues", valarrstr.substring(0, valarrstr.length()-1));
		}
		policy.set("scheduletype", scheduletype);
	}

	private void checkBeforeSave(DynamicObject policy) {
		DynamicObjectCollection units = policy.getDynamicObjectCollection("entryentity");
		// The first entry must exist and have a non-empty resultexp, or the save fails with a
		// KDBizException.
		if (!units.isEmpty()) {
			String resultexpstr = units.get(0).getString("resultexp");
			if (!StringUtils.isEmpty(resultexpstr)) {
				return;
			}
		}
		throw new KDBizException("请至少维护一个促销内容。");
	}
}
