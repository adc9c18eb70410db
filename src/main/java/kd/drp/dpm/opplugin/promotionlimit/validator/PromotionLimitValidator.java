/*
 * Validates quantity-limit promotion rules on the enable, submit and unaudit operations. On
 * enable, and on submit of a rule whose enable flag is set, each entity runs through check. That
 * check first looks for stored rules of the same entity type that share a promotion policy and
 * have overlapping dates, then checks date order and duplicate item lines. Each entity that passes
 * has its primary key added to a set shared across the batch, so later entities in that batch
 * treat it as a conflicting rule. Unaudit is refused once any limit line has a used quantity above
 * zero.
 */
package kd.drp.dpm.opplugin.promotionlimit.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.validator.BatchFastValidator;

public class PromotionLimitValidator extends BatchFastValidator{
	
	public void otherOP(String opKey, ExtendedDataEntity[] datas) {
		CheckResult result=null;
		// Only the "enable" key is checked here; any other key passes through without validation.
		if(opKey.compareTo("enable")==0) {
			DynamicObject limitData;
			Set<Object> limitIds=new HashSet<>();
			for (ExtendedDataEntity data : datas) {
				limitData=data.getDataEntity();
				result=check(limitData, limitIds, opKey);
				if(!result.isSuccess()) {
					addFatalErrorMessage(data, result.getMsg());
				}else {
					// Recording the passing key lets later entities in the same batch conflict
					// with this one, even though it is not yet stored as enabled.
					limitIds.add(limitData.getPkValue());
				}
			}
		}
	}
	
	@Override
	public void save(ExtendedDataEntity[] datas) { 
		super.save(datas);
	}
	
	@Override
	public void submit(ExtendedDataEntity[] datas) {
		super.submit(datas);
		CheckResult result=null;
		DynamicObject limitData;
		Set<Object> limitIds=new HashSet<>();
		for (ExtendedDataEntity data : datas) {
			limitData=data.getDataEntity();
			// Disabled rules are not checked on submit, so they can share policies and dates with
			// other rules.
			if(limitData.getBoolean("enable")) {
				result=check(limitData, limitIds, "submit");
				if(!result.isSuccess()) {
					addFatalErrorMessage(data, result.getMsg());
				}else {
					limitIds.add(limitData.getPkValue());
				}
			}
		}
	}
	
	@Override
	public void audit(ExtendedDataEntity[] datas) {
		super.audit(datas);
	}
	
	@Override
	public void unaudit(ExtendedDataEntity[] datas) {
		super.unaudit(datas);
		DynamicObject dynamicObject;
		DynamicObjectCollection qtylimititems;
		
		for (ExtendedDataEntity data : datas) {
			dynamicObject=data.getDataEntity();
			qtylimititems=dynamicObject.getDynamicObjectCollection("qtylimititems");
			if(qtylimititems==null || qtylimititems.size()==0) {
				continue;
			}
			for (DynamicObject qtylimititem : qtylimititems) {
				// A single line with positive used quantity blocks unaudit; the break stops the
				// same message being added again for this entity.
				if(qtylimititem.getBigDecimal("usedbaseqty").compareTo(BigDecimal.ZERO)>0) {
					addFatalErrorMessage(data,"已有商品使用了限量规则，不可反审核!");
					break;
				}
			}
		}
	}
	
	/**
	 * The date and item check runs only when the policy check passes, so one call reports messages
	 * from at most one of the two checks.
	 */
	private CheckResult check(DynamicObject data,Set<Object> limitIds,String opkey) {
		CheckResult result=checkPolicyDuplication(data, limitIds, opkey);
		if(!result.isSuccess()) {
			return result;
		}
		result=checkDateDuplication(data, limitIds, opkey);
		if(!result.isSuccess()) {
			return result;
		}
		return CheckResult.returnTrue();
	}
    /**
     * 	检查限量促销政策是否重复
     * 检查政策是否重复、政策的适用时间是否存在交集。
     */
    private CheckResult checkPolicyDuplication(DynamicObject data,Set<Object> limitIds,String opKey) {
    	Boolean isactonpolicy=data.getBoolean("isactonpolicy");
    	StringBuilder errorInfo=new StringBuilder();
    	if(isactonpolicy) {
    		DynamicObjectCollection policys=data.getDynamicObjectCollection("policy");
    		if(policys==null || policys.size()==0) {
    			errorInfo.append("启用对促销政策限量，限量促销政策不能为空");
    		}else {
    			List<Long> policyIds=new ArrayList<>();
    			long policyId=0;
    			for (DynamicObject policy : policys) {
    				// Each repeat of a policy within this rule appends one message; for example,
    				// policies 5, 7, 5 produce one duplicate message.
    				policyId=(long)policy.getDynamicObject("promotionpolicy").getPkValue();
    				if(policyIds.contains(policyId)) {
    					errorInfo.append("限量促销政策,存在重复促销政策");
    				}else {
    					policyIds.add(policyId);
    				}
				}
    			if(policyIds.size()>0) {
    				Set<String> status=new HashSet<>();
    				// Loads stored rules of the same entity type that reference any of this rule's
    				// policies.
    				QFilter f=new QFilter("policy.promotionpolicy", "in", policyIds);
    				if(opKey.compareTo("enable")==0) {
    					f.and("status", "in", new char[] {'B','C'});
    					status.add("1");
    				}else {
    					f.and("enable", "=", "1");
    					status.add("B");
    					status.add("C");
    				}
    				DynamicObject limits[]= BusinessDataServiceHelper.load(data.getDynamicObjectType().getName(),
    						"number,status,starttime,endtime,enable,name,policy.promotionpolicy",f.toArray());
    				if(limits!=null && limits.length>0) {
    					StringBuilder policyinfos=null;
    					Object id=null;
    					Date start=data.getDate("starttime");
    					Date end=data.getDate("endtime");
    					for (DynamicObject limit : limits) {
    						id=limit.getPkValue();
    						// The rule being validated also matches its own policies, so it is
    						// skipped.
    						if(data.getPkValue().equals(id)) {
    							continue;
    						}
    						// A candidate also counts as a conflict when it passed earlier in this
    						// batch, whatever its stored enable or status value.
    						if(((opKey.compareTo("enable")==0)?(limitIds.contains(id)||status.contains(limit.getString("enable"))):
    							(limitIds.contains(id)||status.contains(limit.getString("status"))))) {
    							// A shared policy is reported only when the two rules' date ranges
    							// overlap.
    							if(checkTime(start, end, limit)) {
        							// The variable is reused to list the conflicting rule's
        							// policies as "number.name" entries separated by '、' for the
        							// message.
        							policys=limit.getDynamicObjectCollection("policy");
        							policyinfos=new StringBuilder();
        							if(policys!=null) {
        								int i=0;
        								for (DynamicObject policy : policys) {
        									if(i!=0) {
        										policyinfos.append('、');
        									}
        									i++;
        									DynamicObject promotionpolicy=policy.getDynamicObject("promotionpolicy");
        									policyinfos.append(String.format("%s.%s", promotionpolicy.get("number"),promotionpolicy.get("name")));
        								}
        							}
        							// One message is appended for each conflicting rule, so
        							// several conflicts are all reported together.
        							if(policyinfos!=null && policyinfos.length()>0) {
        								if(opKey.compareTo("enable")==0) {
        									errorInfo.append(String.format("%s已关联限量规则%s.%s，无法启用。", policyinfos,limit.get("number"),limit.get("name")));
        								}else {
        									errorInfo.append(String.format("%s已关联限量规则%s.%s，请勿重复。", policyinfos,limit.get("number"),limit.get("name")));
        								}
        							}
        						}
    						}
						}
    				}
    			}
    		} 
    	}
    	if(errorInfo.length()>0) {
    		return CheckResult.returnFalse(errorInfo.toString());
    	}
    	return CheckResult.returnTrue();
    }
    
    /**
     * 	检查时间重复
     * 	检查事项：
     * 	1、开始时间是否小于结束时间。
     * 	2、是否存在限量内容。
     * 	3、限量内容商品辅助属性是否存在重复填写。
     */
    private CheckResult checkDateDuplication(DynamicObject data,Set<Object> limitIds,String opKey) {
    	StringBuilder errorInfo=new StringBuilder();
    	// Only a start after the end is rejected; equal start and end dates pass.
    	if(data.getDate("starttime").after(data.getDate("endtime"))) {
    		errorInfo.append("开始时间大于结束时间 \n");
    	}
    	
    	DynamicObjectCollection qtylimititems=data.getDynamicObjectCollection("qtylimititems");
    	if(qtylimititems==null || qtylimititems.size()==0){
    		errorInfo.append("限量内容不能为空 \n");
    	}else {
    		long id=0;
    		List<String> iteminfos=new ArrayList<>();
    		String iteminfo;
    		DynamicObject item=null;
    		DynamicObject attr=null;
    		for (DynamicObject qtylimititem : qtylimititems) {
    			iteminfo="";
    			item=qtylimititem.getDynamicObject("item");
    			if(item==null) {
    				continue;
    			}
    			// The key is the item id, or "item,attr" when an attribute is set. For example,
    			// item 10 alone gives "10" and item 10 with attribute 3 gives "10,3". These are
    			// distinct keys, so one item may appear once per attribute.
    			id=(long)item.getPkValue();
    			iteminfo=String.valueOf(id);
    			attr=qtylimititem.getDynamicObject("attr");
    			if(attr!=null) {
    				id=(long)attr.getPkValue();
    				iteminfo=String.format("%s,%s", iteminfo,id);
    			}
    			if(StringUtils.isEmpty(iteminfo)) {
    				continue;
    			}
    			if(iteminfos.contains(iteminfo)) {
    				// A comma in the key means the duplicate line carries an attribute, so the
    				// message names it.
    				if(iteminfo.contains(",")) {
    					errorInfo.append(String.format("限量内容商品%s辅助属性%s出现重复 \n", item.get("name"),qtylimititem.getDynamicObject("attr").get("name")));
    				}else {
    					errorInfo.append(String.format("限量内容商品%s出现重复 \n", item.get("name")));
    				}
    			}else {
    				iteminfos.add(iteminfo);
    			}
			}
    	}
    	
    	if(errorInfo.length()>0) {
    		return CheckResult.returnFalse(errorInfo.toString());
    	}
    	return CheckResult.returnTrue();
    }
    
    /**
     * 	检查日期是否有交集
     */
    private boolean checkTime(Date start,Date end,DynamicObject limit) {
		Date starttime=limit.getDate("starttime");
		Date endtime=limit.getDate("endtime");
		// Overlap holds when the stored range contains the new start, or the stored start lies
		// within the new range. Both bounds are inclusive. For example, new 1–10 against stored
		// 5–20 matches the second test, while stored 1–3 against new 5–10 fails both.
		if((starttime.getTime()<=start.getTime()) && (endtime.getTime()>=start.getTime())){
			return true;
		}
		if((starttime.getTime()>=start.getTime()) && (starttime.getTime()<=end.getTime())){
			return true;
		}
    	return false;
    }

}
