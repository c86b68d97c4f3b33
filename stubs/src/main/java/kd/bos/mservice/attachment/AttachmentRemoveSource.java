// Stand-in for the host platform (kd.bos): where an attachment field sits in its entity (head, entry, sub-entry).
package kd.bos.mservice.attachment;

public enum AttachmentRemoveSource {

    HEAD("head"),
    ENTRY("entry"),
    SUB_ENTRY("subentry");

    private final String value;

    AttachmentRemoveSource(String value) {
        this.value = value;
    }

    /** The source named by the value ("head", "entry", "subentry"); null for any other value. */
    public static AttachmentRemoveSource getAttachmentRemoveSource(String value) {
        for (AttachmentRemoveSource source : values()) {
            if (source.value.equalsIgnoreCase(value == null ? "" : value.trim())) {
                return source;
            }
        }
        return null;
    }
}
