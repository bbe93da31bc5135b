// Stand-in for the platform's kd.bos.entity.datamodel.events.InitImportDataEventArgs: an import is about to start.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public InitImportDataEventArgs(Object source) {
        super(source);
    }
}
