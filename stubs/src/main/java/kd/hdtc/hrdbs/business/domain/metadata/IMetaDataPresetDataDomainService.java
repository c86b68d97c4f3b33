// Stand-in for the base library (kd.hdtc.hrdbs): the preset-data script of an entity's rows.
package kd.hdtc.hrdbs.business.domain.metadata;

public interface IMetaDataPresetDataDomainService {

    /**
     * The SQL script that puts the entity's rows named by where ("fid in (1,2)") back into its tables: the
     * DELETE statements, then the INSERT statements, one a line; "" when no row meets it.
     */
    String getPresetDataString(String entityNumber, String where);
}
