/*
 * Intercepts configured operations before they run and asks for confirmation instead.
 */
package kd.fi.arapcommon.helper;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * 非标准操作检查：管控项（如 SZJK-PRE-0057）的配置值列出需要确认的操作编码（逗号分隔）。
 * 命中时取消本次操作并弹出确认框，回调标识为 "opcheck"，自定义值为操作编码；用户确认后由插件重新执行并记录日志。
 */
public class ArApOperateCheckHelper {

    public static final String CALLBACK_ID = "opcheck";

    public static void operateCheck(IFormView view, BeforeDoOperationEventArgs args, String checkCode) {
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // The list of operations is read from a JVM system property named by checkCode. When that
        // property is not set, nothing is intercepted.
        String checkedOperations = System.getProperty(checkCode);
        // Spaces are removed before splitting, so "save, submit" matches submit. Matching is exact
        // and case-sensitive.
        if (checkedOperations == null || !Arrays.asList(checkedOperations.replace(" ", "").split(",")).contains(operateKey)) {
            return;
        }
        args.setCancel(true);
        String message = String.format(ResManager.loadKDString("操作“%s”为非标准操作，是否继续执行？", "ArApOperateCheckHelper_0", "fi-arapcommon"), operateKey);
        view.showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_ID), null, operateKey);
    }
}
