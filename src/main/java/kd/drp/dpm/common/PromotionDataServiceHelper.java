/*
 * Deletes the condition and result content records that a promotion unit's expressions point to,
 * reading each expression as a numeric id.
 */
package kd.drp.dpm.common;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class PromotionDataServiceHelper {

	/**
	 * 删除促销单元的条件内容和结果内容。每个非空表达式保存一条内容记录的id。
	 */
	public static void deleteUnitContent(String conditionexp, String resultexp) {
		deleteContent("dpm_condition_content", conditionexp);
		deleteContent("dpm_result_content", resultexp);
	}

	private static void deleteContent(String entity, String exp) {
		// Null, empty or blank text deletes nothing; other text must parse as a long after
		// trimming, so " 42 " deletes id 42 and "abc" throws NumberFormatException.
		if (exp == null || exp.trim().isEmpty()) {
			return;
		}
		DeleteServiceHelper.delete(entity, new QFilter("id", "=", Long.valueOf(exp.trim())).toArray());
	}
}
