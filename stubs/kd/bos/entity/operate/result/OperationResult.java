// Stand-in for the business platform (kd.bos): what an operation gives back.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private boolean success = true;
	private boolean showMessage;
	private String message;
	private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
	private List<Object> successPkIds = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
		this.allErrorInfo = allErrorInfo;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	public void setSuccessPkIds(List<Object> successPkIds) {
		this.successPkIds = successPkIds;
	}

	@Override
	public String toString() {
		return "success=" + success + (showMessage ? ", message=" + message : "")
				+ (successPkIds.isEmpty() ? "" : ", successPkIds=" + successPkIds) + ", errors=" + allErrorInfo;
	}
}
