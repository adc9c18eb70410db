/*
 * Validator base that routes by operation key: subclasses override the hook for the keys they
 * check and receive the whole batch of entities at once.
 */
package kd.drp.mdr.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Hands the whole batch to the method of its operation key; each does nothing by itself.
 */
public class BatchFastValidator extends AbstractValidator {

	@Override
	public void validate() {
		String opKey = this.getOperateKey();
		ExtendedDataEntity[] datas = this.getDataEntities();
		// Matching is exact and case-sensitive; keys other than the four named, such as enable or
		// delete, reach otherOP with their key so one override can tell them apart.
		switch (opKey) {
		case "save":
			save(datas);
			break;
		case "submit":
			submit(datas);
			break;
		case "audit":
			audit(datas);
			break;
		case "unaudit":
			unaudit(datas);
			break;
		default:
			otherOP(opKey, datas);
		}
	}

	public void save(ExtendedDataEntity[] datas) {
	}

	public void submit(ExtendedDataEntity[] datas) {
	}

	public void audit(ExtendedDataEntity[] datas) {
	}

	public void unaudit(ExtendedDataEntity[] datas) {
	}

	public void otherOP(String opKey, ExtendedDataEntity[] datas) {
	}
}
