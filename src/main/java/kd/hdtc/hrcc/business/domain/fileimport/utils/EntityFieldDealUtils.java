/*
 * Builds the option lists (caption and value pairs) of an entity's fields for a file import, and
 * looks up one picture field, attachment field or attachment panel by its key. Each list method
 * loads the main entity type, or for panels the runtime form metadata, then keeps the matching
 * properties or controls in collection order and turns each into one or more items. After each
 * kept property or panel it passes the value key and that property or panel to an optional
 * callback, so a caller can build its own key-to-field map in the same pass. The short mode uses
 * bare property names as values; the full mode prefixes captions with the entity's display name.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 实体字段处理工具类
 * */
public class EntityFieldDealUtils {


    /**
     * Keeps properties whose alias is non-empty and drops entry (child table) properties,
     * multi-select base data properties and long properties flagged as reference ids. Both combo
     * builders rely on this, so a type excluded here never gets an item or a callback.
     */
    private static List<? extends IDataEntityProperty> filterPropExcludeType(DataEntityPropertyCollection properties) {
        return properties.stream()
                .filter((pro) -> StringUtils.isNotEmpty(pro.getAlias()))
                .filter(pro -> !(pro instanceof EntryProp))
                .filter(pro -> !(pro instanceof MulBasedataProp))
                .filter(pro -> !(pro instanceof LongProp && ((LongProp) pro).isRefId()))
                .collect(Collectors.toList());
    }


    /**
     * 初始化单据头引用字段
     * @param entityNumber 实体编码
     * @param consumer 消费逻辑
     * @return 字段列表
     */
    public static List<ComboItem> initComboFieldVal(String entityNumber, BiConsumer<String, IDataEntityProperty> consumer) {
        // The entity must resolve to a main entity type; the returned list follows the order of
        // its property collection.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        List<? extends IDataEntityProperty> props = filterPropExcludeType(properties);
        // A base data property expands into up to three items, while any other kept property
        // yields exactly one.
        props.stream().forEach(pro -> {
            String valueKey = pro.getName();
            if (pro instanceof BasedataProp) {
                putBaseDataPropItemList(comboItems, (BasedataProp) pro);
            } else {
                ComboItem comboItem = new ComboItem();
                // Only a null display name falls back to the name; a display name whose locale
                // value is empty is still used as the caption, unlike in the full mode.
                if (pro.getDisplayName() == null) {
                    comboItem.setCaption(new LocaleString(pro.getName()));
                } else {
                    comboItem.setCaption(pro.getDisplayName());
                }
                comboItem.setValue(valueKey);
                comboItems.add(comboItem);
            }
            // The callback runs once per kept property with the bare name, not once per item, so
            // for a base data field "org" it gets "org" while the items carry "org.id" and so on.
            if (consumer != null) {
                consumer.accept(valueKey, pro);
            }
        });
        return comboItems;
    }

    /**
     * Always adds an id item, then a number item if a number property is set, then a name item if
     * a display property is set. Example: base data "org" captioned "Org", with number key
     * "number" and display key "name", gives values org.id, org.number and org.name, with captions
     * "Org.id", "Org." plus the number field's caption (or "number"), and likewise for name.
     */
    private static void putBaseDataPropItemList(List<ComboItem> comboItems, BasedataProp prop) {
        String propShowName;
        if (prop.getDisplayName() == null) {
            propShowName = prop.getName();
        } else {
            // A display name whose locale value is empty also falls back to the property name, so
            // captions never start with an empty segment.
            propShowName = StringUtils.isNotEmpty(prop.getDisplayName().getLocaleValue()) ? prop.getDisplayName().getLocaleValue() : prop.getName();
        }
        // new StringBuilder(propValue) copies the text, so each item below extends its own builder
        // and propValue stays the bare name.
        StringBuilder propValue = new StringBuilder(prop.getName());
        StringBuilder displayId = new StringBuilder(propShowName).append(".").append("id");
        StringBuilder valueId = new StringBuilder(propValue).append(".").append("id");
        ComboItem comboItemId = new ComboItem();
        comboItemId.setCaption(new LocaleString(displayId.toString()));
        comboItemId.setValue(valueId.toString());
        comboItems.add(comboItemId);

        if (StringUtils.isNotEmpty(prop.getNumberProp())) {
            StringBuilder displayNumber = new StringBuilder(propShowName).append(".");
            StringBuilder valueNumber = new StringBuilder(propValue).append(".");
            ComboItem comboItemNumber = new ComboItem();
            // The caption takes the number field's own localized caption when it has one, else the
            // raw number key; the value always uses the raw key.
            if (prop.getNumbProp() == null
                    || prop.getNumbProp().getDisplayName() == null
                    || StringUtils.isEmpty(prop.getNumbProp().getDisplayName().getLocaleValue())
            ) {
                comboItemNumber.setCaption(new LocaleString(displayNumber.append(prop.getNumberProp()).toString()));
            } else {
                comboItemNumber.setCaption(new LocaleString(displayNumber.append(prop.getNumbProp().getDisplayName().getLocaleValue()).toString()));
            }
            comboItemNumber.setValue(valueNumber.append(prop.getNumberProp()).toString());
            comboItems.add(comboItemNumber);
        }
        if (StringUtils.isNotEmpty(prop.getDisplayProp())) {

            /*
             * 视图字段名称
             */
            StringBuilder displayName = new StringBuilder(propShowName).append(".");
            StringBuilder valueName = new StringBuilder(propValue).append(".");
            ComboItem comboItemName = new ComboItem();
            // Same fallback as for the number item: the display field's caption if present, else
            // the raw display key, while the value uses the raw key.
            if (prop.getDispProp() == null
                    || prop.getDispProp().getDisplayName() == null
                    || StringUtils.isEmpty(prop.getDispProp().getDisplayName().getLocaleValue())
            ) {
                comboItemName.setCaption(new LocaleString(displayName.append(prop.getDisplayProp()).toString()));
            } else {
                comboItemName.setCaption(new LocaleString(displayName.append(prop.getDispProp().getDisplayName().getLocaleValue()).toString()));
            }
            comboItemName.setValue(valueName.append(prop.getDisplayProp()).toString());
            comboItems.add(comboItemName);
        }
    }


    /**
     * 导入文件字段列表，全名模式;
     * 单据头直接字段；
     * 单据头引用字段，穷举编码、名称（如果有）；
     * @param entityNumber 实体编码
     * @param consumer 消费逻辑
     * @return 引用字段列表
     */
    public static List<ComboItem> initComboFullFieldVal(String entityNumber, BiConsumer<String,
            IDataEntityProperty> consumer) {

        // The entity must have a display name, because every caption below begins with its locale
        // value.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>(10);
        List<? extends IDataEntityProperty> props = filterPropExcludeType(properties);
        props.stream().forEach(pro -> {
            // The callback key comes from FileImportFieldBo.buildLongNumber for each kept
            // property, base data ones included, whose items build their values separately in
            // putAllBaseDataPropItemList.
            String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getName());
            if (pro instanceof BasedataProp) {
                putAllBaseDataPropItemList(comboItems, (BasedataProp) pro, mainEntityType);
            } else {
                ComboItem comboItem = new ComboItem();
                // Example: entity captioned "Employee" and a field captioned "Name" give the
                // caption "Employee.Name"; a field with no usable caption shows its name instead.
                StringBuilder displayName = new StringBuilder(mainEntityType.getDisplayName().getLocaleValue()).append(".");
                if (pro.getDisplayName() != null && !StringUtils.isEmpty(pro.getDisplayName().getLocaleValue())) {
                    displayName.append(pro.getDisplayName().getLocaleValue());
                } else {
                    displayName.append(pro.getName());
                }
                comboItem.setCaption(new LocaleString(displayName.toString()));
                comboItem.setValue(valueKey);
                comboItems.add(comboItem);
            }
            if (consumer != null) {
                consumer.accept(valueKey, pro);
            }
        });
        return comboItems;
    }

    /**
     * Values are prefixed by the entity's name and captions by its display name. Example: entity
     * "hr_emp" captioned "Employee" and base data "org" captioned "Org" give the value
     * "hr_emp.org.id" and the caption "Employee.Org.id", plus number and name items when those
     * keys are set.
     */
    private static void putAllBaseDataPropItemList(List<ComboItem> comboItems, BasedataProp prop, MainEntityType mainEntityType) {
        StringBuilder propDisplayName = new StringBuilder(mainEntityType.getDisplayName().getLocaleValue()).append(".");
        StringBuilder propDisplayValue = new StringBuilder(mainEntityType.getName()).append(".").append(prop.getName());
        if (prop.getDisplayName() != null && !StringUtils.isEmpty(prop.getDisplayName().getLocaleValue())) {
            propDisplayName.append(prop.getDisplayName().getLocaleValue());
        } else {
            propDisplayName.append(prop.getName());
        }

        //字段id
        StringBuilder displayId = new StringBuilder(propDisplayName).append(".");
        StringBuilder valueId = new StringBuilder(propDisplayValue).append(".");
        ComboItem comboItemId = new ComboItem();
        comboItemId.setCaption(new LocaleString(displayId.append("id").toString()));
        comboItemId.setValue(valueId.append("id").toString());
        comboItems.add(comboItemId);

        //视图字段编码
        if (StringUtils.isNotEmpty(prop.getNumberProp())) {
            StringBuilder displayNumber = new StringBuilder(propDisplayName).append(".");
            StringBuilder valueNumber = new StringBuilder(propDisplayValue).append(".");
            ComboItem comboItemNumber = new ComboItem();
            // The caption uses the number field's localized caption when one exists, else the raw
            // number key; the value always ends in the raw key.
            if (prop.getNumbProp() == null
                    || prop.getNumbProp().getDisplayName() == null
                    || StringUtils.isEmpty(prop.getNumbProp().getDisplayName().getLocaleValue())
            ) {
                comboItemNumber.setCaption(new LocaleString(displayNumber.append(prop.getNumberProp()).toString()));
            } else {
                comboItemNumber.setCaption(new LocaleString(displayNumber.append(prop.getNumbProp().getDisplayName().getLocaleValue()).toString()));
            }
            comboItemNumber.setValue(valueNumber.append(prop.getNumberProp()).toString());
            comboItems.add(comboItemNumber);
        }
        if (StringUtils.isNotEmpty(prop.getDisplayProp())) {
            /*
             * 视图字段名称
             */
            StringBuilder displayName = new StringBuilder(propDisplayName).append(".");
            StringBuilder valueName = new StringBuilder(propDisplayValue).append(".");
            ComboItem comboItemName = new ComboItem();
            // The display field's caption is used if present, else the raw display key, and the
            // value ends in the raw key.
            if (prop.getDispProp() == null
                    || prop.getDispProp().getDisplayName() == null
                    || StringUtils.isEmpty(prop.getDispProp().getDisplayName().getLocaleValue())
            ) {
                comboItemName.setCaption(new LocaleString(displayName.append(prop.getDisplayProp()).toString()));
            } else {
                comboItemName.setCaption(new LocaleString(displayName.append(prop.getDispProp().getDisplayName().getLocaleValue()).toString()));
            }
            comboItemName.setValue(valueName.append(prop.getDisplayProp()).toString());
            comboItems.add(comboItemName);
        }
    }


    /**
     * 图片类型控件
     * @param entityNumber 实体编码
     * @param consumer 消费逻辑
     * @return 引用字段列表
     */
    public static List<ComboItem> getComboPictureVal(String entityNumber, BiConsumer<String, PictureProp> consumer) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        // Only the alias filter applies here, not the exclusion filter, and the caption uses the
        // property name rather than its display name.
        properties.stream()
                .filter((pro) -> StringUtils.isNotEmpty(pro.getAlias()))
                .filter(pro -> pro instanceof PictureProp)
                .forEach(pro -> {
                    String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getName());
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(new StringBuilder(mainEntityType.getDisplayName().getLocaleValue())
                            .append(".").append(pro.getName()).toString()));
                    comboItem.setValue(valueKey);
                    comboItems.add(comboItem);
                    if (consumer != null) {
                        consumer.accept(valueKey, ((PictureProp) pro));
                    }
                });
        return comboItems;
    }

    /**
     * 附件类型字段
     * @param entityNumber 实体编码
     * @param consumer 消费逻辑
     * @return 引用字段列表
     */
    public static List<ComboItem> getComboAttachmentVal(String entityNumber, BiConsumer<String, AttachmentProp> consumer) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        // Works like the picture list but keeps attachment properties; captions are the entity
        // display name, a dot and the property name.
        properties.stream()
                .filter((pro) -> StringUtils.isNotEmpty(pro.getAlias()))
                .filter(pro -> pro instanceof AttachmentProp)
                .forEach(pro -> {
                    String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getName());
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(new StringBuilder(mainEntityType.getDisplayName().getLocaleValue()).append(".").append(pro.getName()).toString()));
                    comboItem.setValue(valueKey);
                    comboItems.add(comboItem);
                    if (consumer != null) {
                        consumer.accept(valueKey, ((AttachmentProp) pro));
                    }
                });
        return comboItems;
    }

    /**
     * 附件面板控件
     * @param entityNumber 实体编码
     * @param consumer 消费逻辑
     * @return 引用字段列表
     */
    public static List<ComboItem> getComboAttachmentApVal(String entityNumber, BiConsumer<String, AttachmentPanelAp> consumer) {
        // Attachment panels are form controls, not entity properties, so they come from the
        // runtime form metadata found by the entity number in the Form category.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber,
                MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> apList = formMeta.getItems();
        List<ComboItem> comboItems = new ArrayList<>();
        apList.stream()
                .filter(pro -> pro instanceof AttachmentPanelAp)
                .forEach(pro -> {
                    // The value key is built from the control key, and the caption from the form
                    // name and the control's name.
                    String valueKey = FileImportFieldBo.buildLongNumber(entityNumber, pro.getKey());
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(new StringBuilder(formMeta.getName().getLocaleValue())
                            .append(".").append(pro.getName()).toString()));
                    comboItem.setValue(valueKey);
                    comboItems.add(comboItem);
                    if (consumer != null) {
                        consumer.accept(valueKey, ((AttachmentPanelAp) pro));
                    }
                });
        return comboItems;
    }

    /**
     * 获取图片字段
     * @param entityNumber 实体编码
     * @param consumer 后处理
     * @param fieldNumber 字段编码
     * @return 图片字段
     */
    public static IDataEntityProperty getPictureFieldInfo(String entityNumber, String fieldNumber, Consumer<PictureProp> consumer) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // The field must exist with this exact name and be a picture property; an empty Optional
        // makes get() throw NoSuchElementException, even when no callback is given.
        Optional<IDataEntityProperty> prop = properties.stream()
                .filter(pro -> pro instanceof PictureProp)
                .filter(pro -> StringUtils.equals(pro.getName(), fieldNumber))
                .findFirst();
        // The callback sees the found property before it is returned.
        if (consumer != null) {
            consumer.accept(((PictureProp) prop.get()));
        }
        return prop.get();
    }

    /**
     * 获取附件字段
     * @param entityNumber 实体编码
     * @param consumer 后处理
     * @param fieldNumber 字段编码
     * @return 附件字段
     */
    public static IDataEntityProperty getAttachmentFieldInfo(String entityNumber, String fieldNumber, Consumer<AttachmentProp> consumer) {
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // Same lookup as for pictures but among attachment properties; a missing match makes get()
        // throw NoSuchElementException.
        Optional<IDataEntityProperty> prop = properties.stream()
                .filter(pro -> pro instanceof AttachmentProp)
                .filter(pro -> StringUtils.equals(pro.getName(), fieldNumber))
                .findFirst();
        if (consumer != null) {
            consumer.accept(((AttachmentProp) prop.get()));
        }
        return prop.get();
    }

    /**
     * 获取附件面板中其中一个AP
     * @param entityNumber 实体编码
     * @param consumer 后处理
     * @param fieldNumber 字段编码
     * @return 附件面板AP
     */
    public static ControlAp<?> getAttachmentApInfo(String entityNumber, String fieldNumber, Consumer<AttachmentPanelAp> consumer) {
        // Reads the same runtime form metadata as getComboAttachmentApVal, so fieldNumber is
        // matched against control keys, the keys that list builds its values from.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber,
                MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> apList = formMeta.getItems();
        // Only an attachment panel whose key equals fieldNumber matches; with none, get() below
        // throws NoSuchElementException.
        Optional<ControlAp<?>> prop = apList.stream()
                .filter(pro -> pro instanceof AttachmentPanelAp)
                .filter(pro -> StringUtils.equals(pro.getKey(), fieldNumber))
                .findFirst();
        if (consumer != null) {
            consumer.accept(((AttachmentPanelAp) prop.get()));
        }
        return prop.get();
    }
}
