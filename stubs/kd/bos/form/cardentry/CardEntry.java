// Stand-in for the platform's kd.bos.form.cardentry.CardEntry: a card-style entry; the rows marked selected are recorded.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        record("selectRows", rows);
    }
}
