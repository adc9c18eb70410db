// Stand-in for the business platform (kd.bos): a check that an operation runs on its records
// before the transaction; a record with an error is left out of the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
	private String operateKey;
	private ExtendedDataEntity[] dataEntities;
	private final List<OperateErrorInfo> errors = new ArrayList<>();
	private final List<Object> refused = new ArrayList<>();

	public abstract void validate();

	public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
		this.operateKey = operateKey;
		this.dataEntities = dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void addErrorMessage(ExtendedDataEntity data, String message) {
		addMessage(data, ErrorLevel.Error, message);
	}

	public void addFatalErrorMessage(ExtendedDataEntity data, String message) {
		addMessage(data, ErrorLevel.FatalError, message);
	}

	private void addMessage(ExtendedDataEntity data, ErrorLevel level, String message) {
		OperateErrorInfo error = new OperateErrorInfo(getClass().getSimpleName(), level, data.getDataEntity().getPkValue());
		error.setMessage(message);
		errors.add(error);
		refused.add(data.getDataEntity());
	}

	public List<OperateErrorInfo> getErrors() {
		return errors;
	}

	/** Whether this record was given an error; records compare by identity. */
	public boolean isRefused(Object dataEntity) {
		return refused.stream().anyMatch(entity -> entity == dataEntity);
	}
}
