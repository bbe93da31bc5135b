// Part of the stand-in host: runs a public change handler of a program service on an open form's model, as a
// caller of the program would: the field is set, then the handler gets the change set, the model and the view.
package kd.bos.host;

import java.lang.reflect.Method;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;

final class Services {
    private Services() {
    }

    /** Step {"call": "class#method", "field": field, "value": v, "row": i}. */
    static void call(FormView view, JSONObject step) {
        String[] target = step.getString("call").split("#");
        String field = step.getString("field");
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        IDataModel model = view.getModel();
        Object oldValue = row < 0 ? model.getValue(field) : model.getValue(field, row);
        model.setValue(field, step.get("value"), row);
        Object newValue = row < 0 ? model.getValue(field) : model.getValue(field, row);
        ChangeData[] changeSet = {new ChangeData(Math.max(row, 0), model.getDataEntity(), oldValue, newValue)};
        try {
            Class<?> type = Class.forName(target[0]);
            Object service = type.getDeclaredConstructor().newInstance();
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(target[1])) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                Object[] args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    args[i] = params[i] == ChangeData[].class ? changeSet : params[i] == IDataModel.class ? model
                        : params[i] == IFormView.class ? view : null;
                }
                method.invoke(service, args);
                return;
            }
            throw new IllegalArgumentException("no method " + step.getString("call"));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
