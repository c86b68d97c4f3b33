// Stand-in for the host platform (kd.bos): the runtime metadata of a form: its name and controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata {

    private final LocaleString name;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
