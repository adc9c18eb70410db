// Stand-in for the business platform (kd.bos): one error of an operation, tied to a record.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
	private final String errorCode;
	private final ErrorLevel level;
	private final Object pkValue;
	private String message;

	public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
		this.errorCode = errorCode;
		this.level = level;
		this.pkValue = pkValue;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return level + " " + errorCode + " [" + pkValue + "] " + message;
	}
}
