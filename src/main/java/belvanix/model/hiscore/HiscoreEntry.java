/*
 * One hiscore row holding cell texts in column order. It finds its rank, score and name through
 * the column indexes of the table given to setParentTable, which must be called before those
 * getters because each of them reads parentTable.
 */
package belvanix.model.hiscore;

import java.math.BigInteger;
import java.util.ArrayList;

public class HiscoreEntry extends ArrayList<String>
{
    HiscoreTable parentTable = null;

    @Override
    public String get(int index) {
        // Returns null past the end instead of throwing, so short rows read as missing values.
        return (index<size()) ? super.get(index) : null;
    }

    public void setParentTable(HiscoreTable table) {
        parentTable = table;
    }

    /**
     * Null when the rank column is missing, lies beyond this row or is not an integer; '3' gives
     * 3, while '3rd' gives null.
     */
    public Integer getRank() {
        int idx = parentTable.rankIdx();
        if(idx>=0 && idx<size()) {
            String value = get(idx);
            if(value!=null) {
                try {
                    return Integer.valueOf(value);
                }
                catch(NumberFormatException e) {
                    return null;
                }
            }
        }

        return null;
    }

    public BigInteger getScore() {
        int idx = parentTable.scoreIdx();
        if(idx>=0 && idx<size()) {
            String value = get(idx);
            if(value!=null) {
                try {
                    return new BigInteger(value);
                }
                catch(NumberFormatException e) {
                    return null;
                }
            }
        }

        return null;
    }

    public String getName() {
        int idx = parentTable.nameIdx();
        if(idx>=0 && idx<size()) {
            return get(idx);
        }

        return null;
    }
}
