/*
 * Base plugin for promotion-policy operations, which subclasses extend and call through super. At
 * the start of the transaction, every policy's policystatus is set to the code mapped from the
 * operation key. After an audit, the policies that have limit content are sent to
 * PromotionService. Those that getPromotionByLimit returns are dropped, CreateLimitBill is called
 * for the rest, and any errors it reports become the operation's error info.
 */
package kd.drp.dpm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

public class PromotionPolicyOPPlugin extends MdrBaseOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("policystatus");
		e.getFieldKeys().add("limitcontent");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String op = e.getOperationKey();
		String status = null;
		// save, unsubmit and unaudit map to A, submit to B, audit to C, enable to D and disable to
		// E. Any other key leaves status null, and that null is written to every entity.
		switch (op) {
		case "save":
			status = "A";
			break;
		case "submit":
			status = "B";
			break;
		case "unsubmit":
			status = "A";
			break;
		case "audit":
			status = "C";
			break;
		case "unaudit":
			status = "A";
			break;
		case "enable":
			status = "D";
			break;
		case "disable":
			status = "E";
		}
		for (DynamicObject policy : e.getDataEntities()) {
			policy.set("policystatus", status);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		switch (key) {
		case "audit":
			Set<Object> promotionids = new HashSet<>(datas.length);
			for (DynamicObject object : datas) {
				// Only policies with a limit content set take part in creating limit bills.
				if (object.getDynamicObject("limitcontent") != null) {
					promotionids.add(object.getPkValue());
				}
			}
			if (promotionids.size() > 0){
				// The returned ids are subtracted from the set, so only the remaining policies are
				// passed to CreateLimitBill.
				Set<Object> idSet = (Set<Object>)DispatchServiceHelper.invokeBizService("drp", "dpm", "PromotionService", "getPromotionByLimit", new Object[]{promotionids.toArray()});
				promotionids.removeAll(idSet);
				Set<OperateErrorInfo> operateErrorInfos = (Set<OperateErrorInfo>)DispatchServiceHelper.invokeBizService("drp", "dpm", "PromotionService", "CreateLimitBill", new Object[]{promotionids.toArray()});
				// The returned errors are set as the operation result's whole error list.
				if (operateErrorInfos != null){
					this.operationResult.setAllErrorInfo(new ArrayList<>(operateErrorInfos));
				}
			}
			
		}
	}
}
