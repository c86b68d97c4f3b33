// Stand-in for the host platform (kd.bos): the value a multi-language field holds in a DynamicObject.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
