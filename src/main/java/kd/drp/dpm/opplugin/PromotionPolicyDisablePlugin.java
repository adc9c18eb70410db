/*
 * On disable, the base class first sets each policy's status to E. After the transaction, these
 * policies are saved again and every dpm_policyvaliddays row pointing at one of them is deleted.
 */
package kd.drp.dpm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PromotionPolicyDisablePlugin extends PromotionPolicyOPPlugin {
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		Set<Object> policyids = new HashSet<>(objs.length);
		for (DynamicObject policy : objs) {
			// The primary keys collected here feed the "in" filter on policy.id, so valid-day rows
			// of policies outside this operation are untouched.
			policyids.add(policy.getPkValue());
		}
		SaveServiceHelper.save(objs);
		DeleteServiceHelper.delete("dpm_policyvaliddays",
				new QFilter[] { new QFilter("policy.id", "in", policyids) });
	}
}
