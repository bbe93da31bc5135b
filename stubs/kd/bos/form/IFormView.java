// Stand-in for the platform's kd.bos.form.IFormView: an open form, as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getEntityId();

    String getPageId();

    IDataModel getModel();

    IFormView getParentView();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        Map<Integer, String> buttonNames, String customValue);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    void updateView();

    void updateView(String key, int row);

    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void returnDataToParent(Object data);

    void showTipNotification(String message, int milliseconds);

    void showMessage(String message, String detail, MessageTypes type);

    void openUrl(String url);

    void cacheFormShowParameter();

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        Map<Integer, String> buttonNames, String customValue);

    <T> T getService(Class<T> type);

    void close();

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void download(String url);
}
