// Stand-in for the platform's kd.bos.entity.datamodel.ListSelectedRowCollection: the bills selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** Each selected bill's primary key once, in the order chosen (rows of one bill's entry share it). */
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }
}
