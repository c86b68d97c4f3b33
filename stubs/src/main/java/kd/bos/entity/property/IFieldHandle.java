// Stand-in for the host platform (kd.bos): a field kept in a column of its entity's table (or of a split
// table of it, see getTableGroup); entries and multi-select references are not.
package kd.bos.entity.property;

public interface IFieldHandle {
}
