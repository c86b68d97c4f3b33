// Stand-in for the host platform (kd.bos): a multi-select drop-down field; it holds the values of the
// chosen items in one text, each ended by a comma: ",A,B,".
package kd.bos.entity.property;

import java.util.StringJoiner;

public class MulComboProp extends ComboProp {

    /** The names of the items whose values the text holds, joined by ","; a value no item has is left out. */
    @Override
    public String getItemByName(String value) {
        if (value == null) {
            return null;
        }
        StringJoiner names = new StringJoiner(",");
        for (String part : value.split(",")) {
            String name = part.trim().isEmpty() ? null : super.getItemByName(part.trim());
            if (name != null) {
                names.add(name);
            }
        }
        return names.toString();
    }
}
