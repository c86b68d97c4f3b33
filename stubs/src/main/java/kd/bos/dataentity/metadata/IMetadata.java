// Stand-in for the host platform (kd.bos): named metadata.
package kd.bos.dataentity.metadata;

public interface IMetadata extends java.io.Serializable {

    String getName();
}
