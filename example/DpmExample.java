/*
 * Walks one user session through promotion policies, quantity limit bills and retail price lists,
 * printing each operation's result next to the record as the store now holds it. All steps share
 * one in-memory store and must run in this order: the policy's audit makes the limit bill that the
 * second section edits, that bill's audit writes back into the policy's limit content, and the
 * closing delete removes the policy whose entry rows point at the content records. main is static
 * and never constructs the class, so the base constructor's store clearing never runs here.
 */
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.DpmTestBase;
import kd.drp.dpm.opplugin.PromotionPolicyStatusRefresh;
import kd.drp.mdr.common.util.DynamicObjectUtils;

/**
 * Plays the platform and a user: saves what a user enters, runs every job through executeOperate
 * with the registration in opplugins.properties, and prints what came back and what was stored.
 * Where the platform would set a bill's status or enable by itself, this sets it. The records are
 * made with the tests' helpers.
 */
public class DpmExample extends DpmTestBase {

	public static void main(String[] args) {
		// Operations that ask CommonUtil.getLoginUser for the current user get this id.
		RequestContext.get().setCurrUserId(1001L);
		DynamicObject item = saved("item", "number", "I001", "name", "矿泉水");
		DynamicObject unit = saved("unit", "name", "瓶");

		System.out.println("== 促销政策");
		// Limit content with islimit set and one row of quantity zero; it is saved before the
		// policy so the policy refers to a stored record.
		DynamicObject content = rec("dpm_limit_content", "islimit", true);
		row(content, "entryentity", "item", item, "unit", unit, "limitqty", BigDecimal.ZERO);
		SaveServiceHelper.save(content);
		// Condition and result contents are saved first because entry rows hold their ids as
		// strings, the form id() produces.
		DynamicObject condition = saved("dpm_condition_content", "name", "满10瓶");
		DynamicObject discount = saved("dpm_result_content", "name", "打9折");
		DynamicObject gift = saved("dpm_result_content", "name", "赠1瓶");
		DynamicObject policy = rec("dpm_policy", "number", "CX001", "name", "新年促销", "starttime", day(0, 0), "endtime", day(30, 0),
				"scheduletype", "week", "limitcontent", content);
		// Ticks week1, week3, week5 and week7.
		for (int i = 1; i <= 7; i += 2) {
			policy.set("week" + i, true);
		}
		// Also ticks today's weekday (1 for Sunday to 7 for Saturday), so enabling the policy
		// later has a valid day for today.
		policy.set("week" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK), true);
		row(policy, "entryentity", "conditionexp", id(condition), "resultexp", id(discount));
		// A second entry row that has a result only.
		row(policy, "entryentity", "resultexp", id(gift));
		String policyFields = "number,policystatus,scheduletype,schedulevalues";
		show("save", run("save", "dpm_policy", policy), policy, policyFields);
		// CX000's only row carries a condition and no result; show prints "nothing" when the
		// refused save stored no record.
		DynamicObject empty = rec("dpm_policy", "number", "CX000", "starttime", day(0, 0), "endtime", day(30, 0));
		row(empty, "entryentity", "conditionexp", id(condition));
		show("save (mistake: no content)", run("save", "dpm_policy", empty), empty, policyFields);
		show("submit", run("submit", "dpm_policy", policy), policy, policyFields);
		show("unsubmit", run("unsubmit", "dpm_policy", policy), policy, policyFields);
		// Puts the policy back to submitted before auditing, as a user would.
		run("submit", "dpm_policy", policy);
		show("audit", run("audit", "dpm_policy", policy), policy, policyFields);
		// The first limit bill in the store; none was saved before, so it is the one the audit
		// above made. get(0) throws if the audit made none.
		DynamicObject limit = MemoryStore.find("dpm_promotionlimit", null).get(0);
		System.out.println("    limit bill made: " + fields(limit, "number,name,status,isactonpolicy,starttime,endtime"));
		show("unaudit", run("unaudit", "dpm_policy", policy), policy, policyFields);
		run("audit", "dpm_policy", policy);
		// The count shows whether auditing again makes a second bill for a policy that already has
		// one.
		System.out.println("    audit again, limit bills: " + MemoryStore.find("dpm_promotionlimit", null).size());
		show("enable", run("enable", "dpm_policy", policy), policy, policyFields);
		validDays();
		// Refresh runs on the valid-day entity with no records passed; the lists printed before
		// and after show what it rebuilt.
		show("refresh valid days", run("refresh", "dpm_policyvaliddays"), null, null);
		validDays();
		show("disable", run("disable", "dpm_policy", policy), policy, policyFields);
		validDays();
		// CX002 ran from twenty days ago to yesterday; it is enabled and then the scheduled task
		// is run directly, with an empty parameter map, to show how an expired enabled policy is
		// ended.
		DynamicObject ended = rec("dpm_policy", "number", "CX002", "starttime", day(-20, 0), "endtime", day(-1, 0));
		run("enable", "dpm_policy", ended);
		new PromotionPolicyStatusRefresh().execute(RequestContext.get(), new HashMap<>());
		System.out.println("scheduled status refresh: " + fields(stored(ended), "number,policystatus"));
		DynamicObject order = rec("dpm_promotionorder", "billno", "PO001");
		show("dopromotion", run("dopromotion", "dpm_promotionorder", order), order, "billno");

		System.out.println("== 限量规则");
		String limitFields = "number,status,enable,starttime,endtime";
		// Enable and status are set by hand where the platform would set them. The first quantity
		// row, copied from the content row of zero, gets 10, which the audit below copies back
		// into the content.
		limit.set("enable", "1");
		limit.getDynamicObjectCollection("qtylimititems").get(0).set("limitqty", new BigDecimal("10"));
		limit.set("status", "B");
		show("submit", run("submit", "dpm_promotionlimit", limit), limit, limitFields);
		// XL002 covers days 5 to 40 on the same policy as the limit bill, which covers days 0 to
		// 30, so the submit is refused as an overlap.
		DynamicObject overlapping = rec("dpm_promotionlimit", "number", "XL002", "name", "重复限量", "starttime", day(5, 0),
				"endtime", day(40, 0), "isactonpolicy", true, "enable", "1", "status", "B");
		row(overlapping, "policy", "promotionpolicy", policy);
		row(overlapping, "qtylimititems", "item", item, "unit", unit, "limitqty", BigDecimal.ONE);
		show("submit (mistake: overlaps CX001)", run("submit", "dpm_promotionlimit", overlapping), overlapping, limitFields);
		limit.set("status", "C");
		show("audit", run("audit", "dpm_promotionlimit", limit), limit, limitFields);
		System.out.println("    limit content: " + fields(stored(content)
				.getDynamicObjectCollection("entryentity").get(0), "limitqty"));
		// The copy keeps XL002's policy and item rows; setting id to 0 keeps it from carrying
		// XL002's id.
		DynamicObject later = overlapping.copy();
		later.set("id", 0L);
		set(later, "number", "XL003", "name", "下月限量", "starttime", day(41, 0), "endtime", day(60, 0), "enable", "0", "status", "C");
		// XL003 covers days 41 to 60, after the first bill ends on day 30, and is saved disabled;
		// enabling it below meets no overlap.
		run("save", "dpm_promotionlimit", later);
		later.set("enable", "1");
		show("enable", run("enable", "dpm_promotionlimit", later), later, limitFields);
		// A used quantity on a row makes the unaudit be refused.
		limit.getDynamicObjectCollection("qtylimititems").get(0).set("usedbaseqty", new BigDecimal("3"));
		show("unaudit", run("unaudit", "dpm_promotionlimit", limit), limit, limitFields);

		System.out.println("== 零售价目表");
		// A bill type saved under the id given, for the price list to refer to.
		DynamicObject branch = saved("bos_billtype", "id", 920289759207803904L, "name", "分支机构零售价目表");
		// Numbers match the adjust type codes in PriceTypeUtil: number 1 is retailprice, allowed
		// two adjustments, and number 4 is memberprice, not adjustable.
		saved("dpm_pricetype", "number", "1", "name", "门店基价", "isallowadjust", true, "allowadjustnum", 2);
		saved("dpm_pricetype", "number", "4", "name", "会员基价", "isallowadjust", false);
		DynamicObject barcode = saved("barcode", "number", "6900001", "retailprice", new BigDecimal("10"), "memberprice",
				new BigDecimal("9"));
		// Only rpcheckbox and mpcheckbox are ticked, so retailprice and memberprice are the list's
		// price types.
		DynamicObject list = rec("dpm_retailpricelist", "billno", "LS001", "billtype", branch, "rpcheckbox", true,
				"mpcheckbox", true, "enable", "B");
		DynamicObject detail = row(list, "pricedetailentity", "item", item, "barcode", barcode, "priceunit", unit,
				"retailprice", new BigDecimal("10"), "memberprice", new BigDecimal("9"), "lowprice", new BigDecimal("8"),
				"highprice", new BigDecimal("15"));
		String listFields = "billno,enable,isunaudit,firstauditdate,disabler,disabletime";
		show("save", run("save", "dpm_retailpricelist", list), list, listFields);
		// LS002's low price 20 is above its high price 15.
		DynamicObject wrong = rec("dpm_retailpricelist", "billno", "LS002", "billtype", branch, "rpcheckbox", true);
		row(wrong, "pricedetailentity", "item", item, "barcode", barcode, "priceunit", unit, "retailprice", new BigDecimal("10"),
				"lowprice", new BigDecimal("20"), "highprice", new BigDecimal("15"));
		show("save (mistake: low above high)", run("save", "dpm_retailpricelist", wrong), wrong, listFields);
		// Changing the store base price from 10 to 12 and saving shows which price records the
		// change leaves on the stored row.
		detail.set("retailprice", new BigDecimal("12"));
		show("save with 门店基价 12", run("save", "dpm_retailpricelist", list), list, listFields);
		priceRecords(list);
		show("bar_unaudit", run("bar_unaudit", "dpm_retailpricelist", list), list, listFields);
		detail.set("retailprice", new BigDecimal("13"));
		show("save with 门店基价 13", run("save", "dpm_retailpricelist", list), list, listFields);
		priceRecords(list);
		show("audit", run("audit", "dpm_retailpricelist", list), list, listFields);
		// Reads the stored row to print the price and its adjustment counts after the audit.
		System.out.println("    row: " + fields(stored(list)
				.getDynamicObjectCollection("pricedetailentity").get(0), "retailprice,rpadjustnum,mpadjustnum"));
		show("enable", run("enable", "dpm_retailpricelist", list), list, listFields);
		// Enables a second time to print what a repeat of the same operation returns.
		show("enable again", run("enable", "dpm_retailpricelist", list), list, listFields);
		show("disable", run("disable", "dpm_retailpricelist", list), list, listFields);

		System.out.println("== 删除");
		// The policy's entry rows hold the ids of the condition and result contents; the counts
		// printed after show how many of those records the delete left.
		show("delete", run("delete", "dpm_policy", policy), null, null);
		System.out.println("    content records left: condition " + MemoryStore.find("dpm_condition_content", null).size()
				+ ", result " + MemoryStore.find("dpm_result_content", null).size());
	}

	/**
	 * Prints the result's text, then the record as reloaded from the store by entity and id, or
	 * "nothing" when none is stored; a null record prints the result alone.
	 */
	private static void show(String job, OperationResult result, DynamicObject record, String names) {
		System.out.println(job + ": " + result);
		if (record != null) {
			DynamicObject found = stored(record);
			System.out.println("    stored: " + (found == null ? "nothing" : fields(found, names)));
		}
	}

	/**
	 * Lists every valid-day record in the store, each as its policy and date.
	 */
	private static void validDays() {
		System.out.println("    valid days: " + MemoryStore.find("dpm_policyvaliddays", null).stream()
				.map(day -> fields(day, "policy,date")).collect(Collectors.toList()));
	}

	/**
	 * Reads the stored copy, so the list must have been saved; only the first detail row's price
	 * records are printed.
	 */
	private static void priceRecords(DynamicObject list) {
		stored(list).getDynamicObjectCollection("pricedetailentity").get(0)
				.getDynamicObjectCollection("pricerecord").forEach(record -> System.out.println("    price record: "
						+ fields(record, "adjustpricetype,beforeprice,afterprice,moderatorid")));
	}

	/**
	 * Names are split on commas without trimming, so "a, b" would look up " b". References print
	 * as their ids through getPkId and plain values as they are, so "limitcontent" prints the
	 * content record's id.
	 */
	private static String fields(DynamicObject record, String names) {
		StringJoiner joiner = new StringJoiner(", ");
		for (String name : names.split(",")) {
			joiner.add(name + "=" + DynamicObjectUtils.getPkId(record, name));
		}
		return joiner.toString();
	}

	/**
	 * The primary key as a string, the form entry rows use for condition and result ids.
	 */
	private static String id(DynamicObject record) {
		return record.getPkValue().toString();
	}
}
