// Stand-in for the platform's OperationResult.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return validateResult.getValidateErrors().isEmpty();
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void addError(String message) {
        ValidateResult error = new ValidateResult();
        error.getAllErrorInfo().add(new OperateErrorInfo(message));
        validateResult.getValidateErrors().add(error);
    }
}
