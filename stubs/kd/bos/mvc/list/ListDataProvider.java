// Stand-in for the platform's kd.bos.mvc.list.ListDataProvider: reads a list's rows; plug-ins may subclass it.
package kd.bos.mvc.list;

public class ListDataProvider {
    protected boolean isOnlyPK4SelectedAllRows() {
        return true;
    }
}
